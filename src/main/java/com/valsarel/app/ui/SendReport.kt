package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel

/** Send the report to the server (the `suspend` half of [ReportSendButton]). */
suspend fun sendReport(
    vm: AppViewModel,
    reason: String,
    profileId: String?,
    postId: String?,
    messageId: String?,
    detailsState: MutableState<String>,
) {
    // Details are read when this runs; the argument order puts details before messageId.
    vm.api.report(reason, profileId, postId, detailsState.value, messageId)
}
