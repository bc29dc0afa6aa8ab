package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import com.valsarel.app.data.ChatMessage

/**
 * Forwards the captured message and state to openChatPhoto. Nothing is checked here, so
 * deleted messages are forwarded too.
 */
internal class ChatScreenOpenPhotoAction(
    private val message: ChatMessage,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val vm: com.valsarel.app.AppViewModel,
    private val viewing: MutableState<ImageBitmap?>,
    private val msgs: androidx.compose.runtime.snapshots.SnapshotStateList<ChatMessage>,
) : () -> Unit {
    override fun invoke() { openChatPhoto(scope, vm, viewing, msgs, message) }
}
