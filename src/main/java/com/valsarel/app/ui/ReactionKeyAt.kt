/*
 * Maps a list index to the caller's key for the item at that index.
 */
package com.valsarel.app.ui

private class ReactionKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
