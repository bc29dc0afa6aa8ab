package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.EventDetail

/**
 * Asks the API for the event's chat id, then navigates to that group chat.
 */
suspend fun openEventChat(open: (Route) -> Unit, vm: AppViewModel, e: EventDetail) {
    val cId = vm.api.openEventChat(e.id)
    open(Route.GroupChat(cId))
}
