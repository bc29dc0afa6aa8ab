/*
 * Checks one participant in by sending "CHECKIN" to decideParticipant for that event and profile,
 * then forwards the returned detail to onChange.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.EventDetail
import com.valsarel.app.data.EventParticipant

internal suspend fun checkInParticipant(
    onChange: (EventDetail) -> Unit,
    vm: AppViewModel,
    e: EventDetail,
    p: EventParticipant,
) {
    onChange(vm.api.decideParticipant(e.id, p.profile.id, "CHECKIN"))
}
