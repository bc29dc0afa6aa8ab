/*
 * Shows my invitations to meet: it loads them once, then lists the incoming ones and then the
 * outgoing ones, each in a MeetInviteCard with its own action buttons. Every accept, decline or
 * cancel replaces the whole invites state with the MeetInvites the server returns, so the list
 * redraws from that answer instead of from a local edit. MeetInviteCard draws one item's header,
 * time, place and note, then the actions slot it is given.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Handshake
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.MeetInviteItem
import com.valsarel.app.data.MeetInvites
import com.valsarel.app.ui.theme.Liber

@Composable
fun MeetInvitesScreen(vm: AppViewModel, open: (Route) -> Unit, back: () -> Unit) {
    // null until the load succeeds; after an ApiException it stays null, and only the bar shows.
    var invites by remember { mutableStateOf<MeetInvites?>(null) }
    LaunchedEffect(Unit) {
        try { invites = vm.api.meetInvites() } catch (e: ApiException) { vm.setToast(e.message) }
    }
    Column(Modifier.fillMaxSize().background(Liber.bg)) {
        TopBar("Invitations to meet", back)
        // With nothing loaded, the column ends after the top bar.
        val all = invites ?: return@Column
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The empty message shows only when both lists are empty.
            if (all.incoming.isEmpty() && all.outgoing.isEmpty()) item {
                Empty("No invitations yet. Invite a friend to meet from their profile.", Icons.Filled.Handshake)
            }
            if (all.incoming.isNotEmpty()) item { SectionTitle("For you") }
            // Keying by id keeps each card's identity when the lists are replaced.
            items(all.incoming, key = { it.id }) { i ->
                MeetInviteCard(vm, i, open) {
                    // Only a pending incoming invitation can be answered.
                    if (i.status == "PENDING") Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The reply replaces every list, not just this item.
                        PrimaryButton("Accept", Modifier.weight(1f)) { vm.run { invites = vm.api.answerMeet(i.id, true) } }
                        GhostButton("Decline", Modifier.weight(1f), Liber.muted) { vm.run { invites = vm.api.answerMeet(i.id, false) } }
                    }
                }
            }
            if (all.outgoing.isNotEmpty()) item { SectionTitle("Sent by you") }
            items(all.outgoing, key = { it.id }) { i ->
                MeetInviteCard(vm, i, open) {
                    // A sent invitation can be cancelled while it is pending or accepted.
                    if (i.status == "PENDING" || i.status == "ACCEPTED") {
                        GhostButton("Cancel invitation", Modifier.fillMaxWidth(), Liber.danger) { vm.run { invites = vm.api.cancelMeet(i.id) } }
                    }
                }
            }
        }
    }
}

/** One invitation: who, when and where, its note and state, then [actions]. */
@Composable
private fun MeetInviteCard(vm: AppViewModel, i: MeetInviteItem, open: (Route) -> Unit, actions: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Liber.surface).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Without a profile the card has no header row.
        i.profile?.let { p ->
            Row(Modifier.clickable { open(Route.Profile(p.handle)) }) {
                Avatar(p.handle, p.kind, 36, img(vm, p.avatarUrl))
                Text(shown(p.handle, p.names), Modifier.padding(start = 10.dp).weight(1f), fontWeight = FontWeight.SemiBold)
                // The colour is ok for ACCEPTED and muted for any other status.
                Text(statusText(i.status, null), color = if (i.status == "ACCEPTED") Liber.ok else Liber.muted)
            }
        }
        // Null parts are dropped: a null place with city "Lyon" shows "Lyon", and with both null
        // nothing follows the " · ".
        Text("${eventTime(i.at)} · ${listOfNotNull(i.place, i.city).joinToString(", ")}")
        i.note?.let { Text("“$it”", color = Liber.muted, style = MaterialTheme.typography.bodyMedium) }
        actions()
    }
}
