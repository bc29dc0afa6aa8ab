/*
 * Suspends while the view model's api declines the invite for the held event's id.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.EventDetail

internal class GuestPanelDecline(private val vm: AppViewModel, private val e: EventDetail) {
  suspend operator fun invoke() {
    vm.api.declineEventInvite(e.id)
  }
}
