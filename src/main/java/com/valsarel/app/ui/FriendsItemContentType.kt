/*
 * Adapts a per-request content-type function to the index-based form a lazy list asks for.
 */
package com.valsarel.app.ui

import com.valsarel.app.data.FriendReq

internal class FriendsItemContentType(
    private val contentType: (FriendReq) -> Any?,
    private val items: List<FriendReq>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The index must lie within items.
        val item = items[index]
        return contentType(
            item
        )
    }
}
