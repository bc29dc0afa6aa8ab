/*
 * Turns a per-request key function into an index lookup, so each row's key comes from its item.
 */
package com.valsarel.app.ui

import com.valsarel.app.data.FriendReq

internal class FriendsItemKey(
    private val key: (FriendReq) -> Any,
    private val items: List<FriendReq>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(
            item
        )
    }
}
