/*
 * Adapts a per-item key lambda into an index-based lookup over items.
 */
package com.valsarel.app.ui

private class MyPostsItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(i: Int): Any? = key(items[i])
}
