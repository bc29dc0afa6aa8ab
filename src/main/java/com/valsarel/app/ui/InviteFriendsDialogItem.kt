/*
 * Draws the list row for the friend at the given index, showing an avatar, the display name, and
 * either an invited mark or an Invite button. Pressing Invite launches a coroutine on the supplied
 * scope that asks the API to invite that friend to group g. The shared sent list records who has
 * been invited.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.FriendEntry
import com.valsarel.app.data.GroupDetail
import com.valsarel.app.ui.theme.Liber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class InviteFriendsDialogItem(
        private val items: List<FriendEntry>,
        private val vm: AppViewModel,
        private val sent: SnapshotStateList<String>,
        private val scope: CoroutineScope,
        private val g: GroupDetail
) {
    @Composable operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val u = items.get(index)
            Row(Modifier, horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically) {
                Avatar(
                    u.profile.handle, u.profile.kind, 36, img(vm, u.profile.avatarUrl))
                Spacer(Modifier.width(10.dp))
                Text(
                    shown(u.profile.handle, u.profile.names),
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Because sent is a snapshot state list, reading it here makes the row recompose
                // once an id is added, so the button turns into the mark.
                if (u.profile.id in sent) {
                    Text("Invited ✓", color = Liber.ok, style = MaterialTheme.typography.labelMedium)
                } else {
                    TextButton(onClick = {
                        scope.launch {
                            // The id is added only after inviteToGroup returns without an
                            // ApiException. A failed call shows its message as a toast and keeps
                            // the button available for another try.
                            try { vm.api.inviteToGroup(g.id, u.profile.id); sent.add(u.profile.id) } catch (e: ApiException) { vm.setToast(e.message) }
                        }
                    }) { Text("Invite") }
                }
            }
        }
}
