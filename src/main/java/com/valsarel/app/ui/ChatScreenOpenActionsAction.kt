package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.data.ChatMessage

/** Открыть меню действий для сообщения. */
internal class ChatScreenOpenActionsAction(
    private val message: ChatMessage,
    private val actionFor: MutableState<ChatMessage?>,
) : () -> Unit {
    /**
     * Unlike ChatScreenOpenActionsOnLongPress, this applies no deleted or "local-" check.
     */
    override fun invoke() { actionFor.value = message }
}
