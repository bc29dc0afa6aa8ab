/*
 * Scrolls the chat list to the message a quoted reply points at, found by matching its id in
 * visibleMsgs.
 */
package com.valsarel.app.ui

import com.valsarel.app.data.ChatMessage
import kotlinx.coroutines.launch

/** Прокрутка к сообщению, на которое ссылается цитата. */
internal class ChatScreenScrollToReplyAction(
    private val visibleMsgs: List<ChatMessage>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val reply: com.valsarel.app.data.ChatReply,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
) : () -> Unit {
    override fun invoke() {
        // The index comes from visibleMsgs, so it must follow the same order as the list's items.
        val i = visibleMsgs.indexOfFirst { it.id == reply.id }
        // An index of -1 means the quoted message is not in visibleMsgs, and then nothing scrolls.
        if (i >= 0) scope.launch { scrollChatToItem(listState, i) }
    }
}
