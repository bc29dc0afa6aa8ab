/*
 * Maps a lazy-list index to the content type of the message at that index.
 */
package com.valsarel.app.ui

import com.valsarel.app.data.GroupMessage

class GroupChatItemContentType(private val contentType: (GroupMessage) -> Any?, private val items: List<GroupMessage>): (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
