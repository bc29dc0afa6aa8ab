/*
 * Adds list items that each render a pending invite as a rounded card on the surface colour,
 * showing the invite name, a line about who sent it, and two buttons. Each button's click handler
 * is a callback object built from the view model, the coroutine scope, the shared mutable states
 * and that invite.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.GroupCard
import com.valsarel.app.data.GroupChatRow
import com.valsarel.app.data.GroupInvite
import com.valsarel.app.ui.theme.Liber

import kotlinx.coroutines.CoroutineScope

// One card per pending group invite, with accept and decline buttons.
fun LazyListScope.inviteItems(
    pending: List<GroupInvite>, vm: AppViewModel, scope: CoroutineScope,
    invites: MutableState<List<GroupInvite>>, tab: MutableState<Int>, chats: MutableState<List<GroupChatRow>>,
    audience: MutableState<String?>, found: MutableState<List<GroupCard>>
) {
    // Items are keyed by position because no key is passed, and an empty pending list adds no
    // items.
    items(pending) { inv ->
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Liber.surface).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(inv.name, style = MaterialTheme.typography.titleMedium)
            // A null sender falls back to "A member", and a null city drops its segment. For
            // example, city "Lyon" appends " · Lyon", while no city ends the line at the audience
            // label.
            Text("${inv.from?.let { shown(it.handle, it.names) } ?: "A member"} invited you · ${audienceLabel(inv.audience)}${inv.city?.let { " · $it" } ?: ""}",
                color = Liber.muted, style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Both buttons take weight 1f, so they split the row width equally. The callback
                // is rebuilt only when vm, scope or inv changes; the state holders it keeps are
                // the ones passed when it was last built.
                PrimaryButton("Accept", Modifier.weight(1f), onClick = remember(vm, scope, inv) { JoinInviteCallback(vm, scope, invites, tab, chats, audience, found, inv) })
                GhostButton("Decline", Modifier.weight(1f), color = Liber.muted,
                    onClick = remember(vm, scope, inv) { DeclineInviteCallback(vm, scope, invites, tab, chats, audience, found, inv) })
            }
        }
    }
}
