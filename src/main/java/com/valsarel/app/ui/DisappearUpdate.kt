/*
 * Asks the API to set a conversation's disappear hours and stores the returned conversation. On an
 * ApiException, the state is left unchanged and the message is shown as a toast.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.Conversation

suspend fun setDisappearAndUpdate(
    vm: AppViewModel,
    c: Conversation,
    h: Int,
    convState: MutableState<Conversation?>,
) {
    try {
        val conv = vm.api.setDisappear(c.id, h)
        convState.value = conv
    } catch (e: ApiException) {
        vm.toast = e.message
    }
}
