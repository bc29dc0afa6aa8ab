/*
 * Maps a grid index to the key computed for that item.
 */
package com.valsarel.app.ui

class ProfileFriendsItemsDefault2(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
