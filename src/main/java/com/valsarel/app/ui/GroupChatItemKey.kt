/*
 * Maps a lazy-list index to the key of that row's message.
 */
package com.valsarel.app.ui

import com.valsarel.app.data.GroupMessage

class GroupChatItemKey(private val key: (GroupMessage) -> Any, private val items: List<GroupMessage>): (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
