/*
 * Wraps the chat message list as a LazyListScope function object. It stores the conversation,
 * messages, coroutine scope, list state and the screen's state holders, then forwards them with
 * the receiving scope to chatLazyListBody. The holders travel by reference, so writes made through
 * them reach the code that created them.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.ImageBitmap

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ChatMessage
import com.valsarel.app.data.Conversation

import kotlinx.coroutines.CoroutineScope

class ChatLazyListBody(
val conversation: Conversation?, val messages: SnapshotStateList<ChatMessage>, val replyTo: MutableState<ChatMessage?>, val scope: CoroutineScope, val model: AppViewModel, val conversationId: String,
    val isGroup: Boolean,
    val draftText: String,
    val showEmojiPicker: MutableState<Boolean>, val selectedMessage: MutableState<ChatMessage?>,
    val onRoute: (Route) -> Unit, val listState: LazyListState,
    val showDeleteDialog: MutableState<ChatMessage?>,
    val editingMessage: MutableState<ChatMessage?>,
    val menuTarget: MutableState<ChatMessage?>, val showProfile: MutableState<Boolean>, val lastRead: MutableState<String?>,
    val before: MutableState<String?>, val deliveredUpTo: MutableState<String?>, val viewing: MutableState<ImageBitmap?>, val playing: MutableState<String?>,
) : Function1<LazyListScope, Unit> {
/**
 * Arguments are passed by position, and several share the type MutableState<ChatMessage?>, so a
 * swapped order would still compile.
 */
override fun invoke(lazyListScope: LazyListScope) {
    chatLazyListBody(conversation, messages, replyTo, scope, model, conversationId, isGroup, draftText, showEmojiPicker, selectedMessage, onRoute, listState, showDeleteDialog, editingMessage, menuTarget, showProfile, lastRead, before, deliveredUpTo, viewing, playing, lazyListScope)
}
}
