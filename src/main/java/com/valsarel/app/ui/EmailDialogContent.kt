/*
 * Drives the one button of a two-step email-linking dialog: first it requests a code for the
 * address, then it verifies that code, refreshes and closes. Shared state holders set its label
 * and enabled flag, and the click handler updates them.
 */
package com.valsarel.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ApiException

class EmailDialogContent(
    private val okEmail: Boolean,
    private val vm: AppViewModel,
    private val onClose: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val sent: MutableState<Boolean>,
    private val code: MutableState<String>,
    private val error: MutableState<String?>,
    private val email: MutableState<String>,
) {
    @Composable
    fun Content() {
        // Blocked while busy; after sending, only a code of exactly six characters enables Save,
        // so "12345" keeps it off.
        val canGo = !busy.value && (if (sent.value) code.value.length == 6 else okEmail)
        TextButton(onClick = remember(vm, onClose) {
            {
                busy.value = true; error.value = null
                val e = email.value.trim().lowercase()
                if (!sent.value) {
                    vm.run(onOk = { busy.value = false; sent.value = true }) {
                        // On an API error, clear busy and show the message, then rethrow so vm.run
                        // still sees the failure.
                        try { vm.api.linkEmailRequest(e) }
                        catch (ex: ApiException) { busy.value = false; error.value = ex.message; throw ex }
                    }
                } else {
                    vm.run(onOk = { busy.value = false; vm.setToast("Email saved"); vm.refresh(); onClose() }) {
                        try { vm.api.linkEmailVerify(e, code.value) }
                        catch (ex: ApiException) { busy.value = false; error.value = ex.message; throw ex }
                    }
                }
            }
        }, enabled = canGo) { Text(if (sent.value) "Save" else "Send code") }
    }
}
