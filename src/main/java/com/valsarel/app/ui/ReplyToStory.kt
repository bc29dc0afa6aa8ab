package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ApiException

/** Sends a reply to the current story; restores the text if sending fails. */
internal suspend fun replyToStory(
    vm: AppViewModel,
    sid: String,
    t: String,
    replyText: MutableState<String>,
) {
    try {
        vm.api.replyStory(sid, t)
        vm.setToast("Sent – it's in your chat")
    } catch (e: ApiException) {
        vm.setToast(e.message)
        // Only ApiException puts the text back; any other exception propagates to the caller.
        replyText.value = t
    }
}
