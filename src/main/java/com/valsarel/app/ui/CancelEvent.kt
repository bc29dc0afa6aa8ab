/*
 * Forwards an event's cancellation, with its reason, to the API.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel

suspend fun cancelEvent(vm: AppViewModel, eventId: String, reason: String) {
    vm.api.cancelEvent(eventId, reason)
}
