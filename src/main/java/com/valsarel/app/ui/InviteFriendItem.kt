package com.valsarel.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.EventDetail
import com.valsarel.app.ui.theme.Liber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun FriendInviteRow(vm: AppViewModel, scope: CoroutineScope, e: EventDetail, onDone: (EventDetail) -> Unit) {
    val items = vm.friends.collectAsState().value

    // Keyed on the event id, so invited marks and failure notes start empty whenever this list is
    // shown for a different event.
    var sent by remember(e.id) { mutableStateOf(setOf<String>()) }
    // Holds one note per profile id; a later failure for the same friend replaces the earlier
    // note.
    var why by remember(e.id) { mutableStateOf(mapOf<String, String>()) }   // pid -> reason

    LazyColumn {
        items(items, key = { it.profile.id }) { p ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(p.profile.handle, p.profile.kind, 36, img(vm, p.profile.avatarUrl))
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(shown(p.profile.handle, p.profile.names), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // note shows why a friend can't be invited.
                    why[p.profile.id]?.let { Text(it, color = Liber.danger, style = MaterialTheme.typography.labelSmall) }
                }
                if (p.profile.id in sent) Text("Invited ✓", color = Liber.ok, style = MaterialTheme.typography.labelMedium)
                else TextButton({
                    scope.launch {
                        try {
                            // A friend is marked invited only after the call returns and onDone
                            // runs. If either throws, the Invite button stays and a note appears
                            // instead.
                            onDone(vm.api.inviteProfileToEvent(e.id, p.profile.id)); sent = sent + p.profile.id
                        } catch (ex: Throwable) {
                            // A 409 gets a fixed explanation. Any other failure shows the
                            // exception message, or "Invite failed" when it has none.
                            if (ex is ApiException && ex.code == 409) why = why + (p.profile.id to "hasn't linked Telegram/notifications, or is already a member")
                            else why = why + (p.profile.id to (ex.message ?: "Invite failed"))
                        }
                    }
                }) { Text("Invite") }
            }
        }
    }
}
