/*
 * Long-press handler that opens the message action menu by storing the message in actionFor.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.data.ChatMessage

/** Открыть меню действий, кроме удалённых и локальных сообщений. */
internal class ChatScreenOpenActionsOnLongPress(
    private val message: ChatMessage,
    private val actionFor: MutableState<ChatMessage?>,
) : () -> Unit {
    override fun invoke() {
        // Deleted messages and ids beginning with "local-" leave actionFor unchanged, keeping
        // whatever was there.
        if (!message.deleted && !message.id.startsWith("local-")) actionFor.value = message
    }
}
