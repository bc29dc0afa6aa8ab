/*
 * Records a participant as a no-show by sending "NOSHOW" to decideParticipant, then hands the
 * event detail it returns to onChange.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.EventDetail
import com.valsarel.app.data.EventParticipant

internal suspend fun markNoShow(
    onChange: (EventDetail) -> Unit,
    vm: AppViewModel,
    e: EventDetail,
    p: EventParticipant,
) {
    onChange(vm.api.decideParticipant(e.id, p.profile.id, "NOSHOW"))
}
