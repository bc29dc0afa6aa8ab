/*
 * Resends an event invite through the API, then passes the returned event detail to onChange; if
 * the call throws, onChange is not called.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.EventDetail
import com.valsarel.app.data.EventInviteRow

internal suspend fun resendInvite(
    onChange: (EventDetail) -> Unit,
    vm: AppViewModel,
    e: EventDetail,
    i: EventInviteRow,
) {
    onChange(vm.api.resendEventInvite(e.id, i.id))
}
