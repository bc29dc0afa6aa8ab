/*
 * Confirms a report: the button is enabled only while reasonState holds a reason, and a tap runs
 * sendReport through vm.run with an onOk callback that shows a thank-you toast and then calls
 * onClose.
 */
package com.valsarel.app.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel

/** The report dialog's confirm button — enabled only once a reason is picked. */
@Composable
fun ReportSendButton(
    vm: AppViewModel,
    onClose: () -> Unit,
    profileId: String?,
    postId: String?,
    messageId: String?,
    reasonState: MutableState<String?>,
    detailsState: MutableState<String>,
) {
    // A tap with no reason does nothing, since the let skips a null value.
    TextButton(
        onClick = {
            reasonState.value?.let { reason ->
                vm.run(
                    onOk = {
                        vm.setToast("Thanks – our team will review it"); onClose()
                    },
                ) {
                    // sendReport reads detailsState when it runs, so the latest typed details are
                    // sent.
                    sendReport(vm, reason, profileId, postId, messageId, detailsState)
                }
            }
        },
        enabled = reasonState.value != null,
    ) { ReportButtonLabel() }
}
