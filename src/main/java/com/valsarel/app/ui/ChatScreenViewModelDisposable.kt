/*
 * On dispose, sets the view model's openConversation to null.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.DisposableEffectResult

import com.valsarel.app.AppViewModel

class ChatScreenViewModelDisposable(private val vm: AppViewModel) : DisposableEffectResult {
  override fun dispose() { vm.openConversation = null }
}
