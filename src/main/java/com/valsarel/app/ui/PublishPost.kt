/*
 * Publishes a post, toasting the response message or a fallback.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState

import com.valsarel.app.AppViewModel

private suspend fun publishPost(vm: AppViewModel, postId: String, busy: MutableState<Boolean>) {
    try {
        val r = vm.api.publish(postId)
        vm.setToast(r.message ?: "Published")
    } finally {
        // Cleared even when publish throws.
        busy.value = false
    }
}
