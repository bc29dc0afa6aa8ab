/*
 * Maps a grid index to the content type computed for that item.
 */
package com.valsarel.app.ui

class ProfileFriendsItemsDefault4(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
