package com.valsarel.app.ui

import com.valsarel.app.data.ChatMessage

/** Реакция сердечком — только для реальных сообщений (не удалённых, не локальных, не звонков). */
internal class ChatScreenHeartReactAction(
    private val message: ChatMessage,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val vm: com.valsarel.app.AppViewModel,
    private val msgs: androidx.compose.runtime.snapshots.SnapshotStateList<ChatMessage>,
) : () -> Unit {
    override fun invoke() {
        // Deleted, CALL-kind and "local-"-id messages are silently ignored. The emoji is a heart
        // plus a presentation selector.
        if (!message.deleted && message.kind != "CALL" && !message.id.startsWith("local-")) reactToChatMessage(scope, vm, msgs, message, "\u2764\ufe0f")
    }
}
