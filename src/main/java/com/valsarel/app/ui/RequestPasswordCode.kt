/*
 * Asks the API to send a password code and stores where it went in codeSentTo; only ApiException
 * failures clear busy and set error, and they are then rethrown.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ApiException

suspend fun requestPasswordCode(
    vm: AppViewModel,
    codeSentTo: MutableState<String?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    try {
        val sent = vm.api.passwordForgot()
        codeSentTo.value = sent.to
    } catch (e: ApiException) {
        // Show the failure in the dialog, then let it propagate
        busy.value = false
        error.value = e.message
        throw e
    }
}
