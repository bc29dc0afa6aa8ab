/*
 * Reverses the earlier decision on a participant by sending "UNDO" to decideParticipant, then
 * passes the returned event detail to onChange.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.EventDetail
import com.valsarel.app.data.EventParticipant

internal suspend fun undoParticipantDecision(
    onChange: (EventDetail) -> Unit,
    vm: AppViewModel,
    e: EventDetail,
    p: EventParticipant,
) {
    onChange(vm.api.decideParticipant(e.id, p.profile.id, "UNDO"))
}
