/*
 * Suspending action that sends withdrawEvent for this event's id, then hands the resulting
 * EventDetail to onChange.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.EventDetail

internal class GuestPanelLeaveWaitlist(private val onChange: (EventDetail) -> Unit, private val vm: AppViewModel, private val e: EventDetail) {
  suspend operator fun invoke() {
    onChange(vm.api.withdrawEvent(e.id))
  }
}
