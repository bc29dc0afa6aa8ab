/*
 * Invites one friend to an event in a coroutine on the caller's scope and returns at once. The
 * outcome lands later in caller-owned state: sent collects invited profile ids, and why maps
 * failed ids to a reason.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.EventDetail
import com.valsarel.app.data.FriendEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun InviteFriendAction(
    scope: CoroutineScope,
    vm: AppViewModel,
    e: EventDetail,
    f: FriendEntry,
    onDone: (EventDetail) -> Unit,
    sent: MutableState<Set<String>>,
    why: MutableState<Map<String, String>>,
) {
    scope.launch {
        try {
            val r = vm.api.inviteToEvent(e.id, listOf(f.profile.id))
            // Only one id is sent, so only the first result is read; a missing result or null ok
            // counts as failure.
            if (r.results.firstOrNull()?.ok == true) {
                // Replacing the set, rather than mutating it, is what lets the state notice the
                // change.
                sent.value = sent.value + f.profile.id
            } else {
                // A repeated failure for the same id overwrites its earlier reason.
                why.value = why.value + (f.profile.id to
                        (r.results.firstOrNull()?.why ?: "Could not invite"))
            }
            // The returned event is passed on whether or not the invite succeeded.
            r.event?.let(onDone)
        } catch (err: ApiException) {
            vm.setToast(err.message)
        }
    }
}
