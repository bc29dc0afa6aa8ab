package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.data.ChatMessage

/** Воспроизведение голосового сообщения. */
internal class ChatScreenPlayVoiceAction(
    private val message: ChatMessage,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val playing: MutableState<String?>,
    private val vm: com.valsarel.app.AppViewModel,
) : () -> Unit {
    /**
     * Forwards the captured state to playVoiceMessage without filtering, unlike the tap and
     * reaction actions.
     */
    override fun invoke() { playVoiceMessage(scope, playing, vm, message) }
}
