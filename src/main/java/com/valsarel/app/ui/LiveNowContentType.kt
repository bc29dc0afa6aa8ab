/*
 * Maps a list index to the content type of the item there.
 */
package com.valsarel.app.ui

class LiveNowContentType<T>(
    private val contentType: (item: T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
