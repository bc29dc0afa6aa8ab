/*
 * Asks the API to delete an event; any exception reaches the caller.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel

suspend fun deleteEvent(vm: AppViewModel, eventId: String) {
    vm.api.deleteEvent(eventId)
}
