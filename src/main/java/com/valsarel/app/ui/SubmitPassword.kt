/*
 * Sends the new password through one of two API calls, chosen by whether codeSentTo holds a
 * destination; ApiException failures clear busy, store the message in error and are rethrown.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ApiException

suspend fun submitPassword(
    vm: AppViewModel,
    codeSentTo: MutableState<String?>,
    code: MutableState<String>,
    newPassword: MutableState<String>,
    current: MutableState<String>,
    needCurrent: Boolean,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    try {
        // A non-null destination means a code was requested, so the code is sent instead of the
        // current password.
        if (codeSentTo.value != null) {
            vm.api.passwordReset(code.value, newPassword.value)
        } else {
            // Null unless needCurrent is true and something was typed, so needCurrent false with
            // "abc" entered still sends null.
            val cur = current.value.takeIf { needCurrent && it.isNotEmpty() }
            vm.api.setPassword(newPassword.value, cur)
        }
    } catch (e: ApiException) {
        // Show the failure in the dialog, then let it propagate
        busy.value = false
        error.value = e.message
        throw e
    }
}
