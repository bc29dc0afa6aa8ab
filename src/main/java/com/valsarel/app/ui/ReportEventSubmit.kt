/*
 * Sends a report on the event with reason r and the trimmed details text.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState

import com.valsarel.app.AppViewModel

internal suspend fun reportEventSubmit(
    vm: AppViewModel,
    eventId: String,
    r: String,
    details: MutableState<String>,
) {
    vm.api.reportEvent(eventId, r, details.value.trim())
}
