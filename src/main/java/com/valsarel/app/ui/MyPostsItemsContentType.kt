/*
 * Adapts a per-item contentType lambda into an index-based lookup over items.
 */
package com.valsarel.app.ui

private class MyPostsItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(i: Int): Any? = contentType(items[i])
}
