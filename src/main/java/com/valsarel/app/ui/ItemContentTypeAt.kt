/*
 * Maps an index to the content type of the item there.
 */
package com.valsarel.app.ui

class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
