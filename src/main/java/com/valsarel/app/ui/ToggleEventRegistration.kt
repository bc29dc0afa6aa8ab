/*
 * Flips the registration state by sending the negated registrationOpen flag, so an open event
 * (true) is asked to close (false).
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.EventDetail

internal suspend fun toggleEventRegistration(
    onChange: (EventDetail) -> Unit,
    vm: AppViewModel,
    e: EventDetail,
) {
    onChange(vm.api.eventRegistration(e.id, !e.registrationOpen))
}
