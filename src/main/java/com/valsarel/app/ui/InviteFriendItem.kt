/*
 * Shows a scrollable list of the user's friends, each with an Invite button for one event. The
 * friend list loads once from the API when the composable enters composition. Which friends are
 * invited, and why a friend could not be, is kept in two remembered holders. InviteFriendAction
 * receives and updates these holders, and they reset whenever the event id changes.
 */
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.FriendEntry
import com.valsarel.app.data.EventDetail
import com.valsarel.app.ui.theme.Liber
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun FriendInviteRow(vm: AppViewModel, scope: CoroutineScope, e: EventDetail, onDone: (EventDetail) -> Unit) {
    var items by remember { mutableStateOf(emptyList<FriendEntry>()) }
    // Any failure of the friends call is swallowed, so the list simply stays empty. Unit as key
    // means the load runs once and does not repeat when e changes.
    LaunchedEffect(Unit) { runCatching { vm.api.friends().friends }.onSuccess { items = it } }

    // Keyed by e.id, so switching to another event drops the invited marks and reasons shown for
    // the previous one.
    val sent = remember(e.id) { mutableStateOf(setOf<String>()) }
    val why = remember(e.id) { mutableStateOf(mapOf<String, String>()) }   // pid -> reason

    LazyColumn {
        // Profile ids are the item keys, and LazyColumn requires them to be unique within the
        // list.
        items(items, key = { it.profile.id }) { p ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(p.profile.handle, p.profile.kind, 36, img(vm, p.profile.avatarUrl))
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(shown(p.profile.handle, p.profile.names), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // note shows why a friend can't be invited.
                    why.value[p.profile.id]?.let { Text(it, color = Liber.danger, style = MaterialTheme.typography.labelSmall) }
                }
                // Membership in sent replaces the button with a label, so a friend already invited
                // cannot be invited again from this row.
                if (p.profile.id in sent.value) Text("Invited ✓", color = Liber.ok, style = MaterialTheme.typography.labelMedium)
                // A friend is marked invited only when the server accepts the invite; otherwise its
                // reason shows as the note.
                else TextButton({ InviteFriendAction(scope, vm, e, p, onDone, sent, why) }) { Text("Invite") }
            }
        }
    }
}
