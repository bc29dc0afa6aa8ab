/*
 * Disposing this effect result cancels the held voice recorder first, then calls
 * VoicePlayer.stop().
 */
package com.valsarel.app.ui

import androidx.compose.runtime.DisposableEffectResult

import com.valsarel.app.chat.VoicePlayer
import com.valsarel.app.chat.VoiceRecorder

class ChatScreenRecorderDisposable(private val recorder: VoiceRecorder) : DisposableEffectResult {
  override fun dispose() { recorder.cancel(); VoicePlayer.stop() }
}
