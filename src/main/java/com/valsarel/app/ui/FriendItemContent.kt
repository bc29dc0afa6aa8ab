/*
 * Builds the item lambda a lazy list calls with an index, drawing one friend row from the given
 * items list. Taps lead three ways: the whole row and the menu's "View profile" item both run
 * OpenProfileAction, the rose pill runs OpenChatAction, and "Remove friend" raises a confirmation
 * dialog. Two remembered flags, menuOpen and confirmRemove, hold each row's own UI state, and
 * confirmRemove is set only from the menu. Confirming removal unfriends through vm.api and writes
 * the refetched list into the data state passed in by the caller.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.FriendEntry
import com.valsarel.app.data.FriendsResp
import com.valsarel.app.ui.theme.Liber

/** Row content for one friend in the friends list: avatar, name, message button and actions menu. */
internal fun friendItemContent(
    items: List<FriendEntry>,
    open: (Route) -> Unit,
    vm: AppViewModel,
    data: MutableState<FriendsResp?>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val entry = items[index]
    Row(
        Modifier.fillMaxWidth().clickable(onClick = OpenProfileAction(open, entry)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Avatar(entry.profile.handle, entry.profile.kind, 56, img(vm, entry.profile.avatarUrl))
        Spacer(Modifier.width(12.dp))
        // The weight takes whatever width the avatar, spacer, message pill and menu button leave
        // over, so a long name squeezes this column instead of pushing the buttons off the row.
        Column(Modifier.weight(1f)) {
            // The title text comes from shown with the handle, names and verifiedCouple flag, so
            // it need not equal the raw handle.
            Text(
                shown(entry.profile.handle, entry.profile.names, entry.profile.verifiedCouple),
                style = MaterialTheme.typography.titleMedium
            )
            // With a null city no second line is drawn, and the row shows only the title.
            entry.profile.city?.let { Text(it, color = Liber.muted) }
        }
        // Modifier order matters here: clip comes before background so the rose fill and ripple
        // follow the rounded corners, and padding comes after clickable so the padded area is
        // tappable too.
        Row(
            Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(Liber.rose)
                // This inner clickable consumes the tap, so the row's own click does not also open the
                // profile.
                .clickable(onClick = OpenChatAction(vm, open, entry))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon has no content description because the "Message" text beside it already
            // labels the pill.
            Icon(Icons.AutoMirrored.Filled.Chat, null, Modifier.size(18.dp), tint = Color.White)
            Spacer(Modifier.width(6.dp))
            Text("Message", color = Color.White, fontWeight = FontWeight.SemiBold)
        }
        // Both flags are remembered per item, so opening one row's menu or dialog leaves every
        // other row untouched.
        var menuOpen by remember { mutableStateOf(false) }
        var confirmRemove by remember { mutableStateOf(false) }
        Box {
            IconButton(onClick = { menuOpen = true }) {
                Icon(Icons.Filled.MoreVert, null)
            }
            // An outside tap or back press only closes the menu and triggers no action.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // The menu is closed first, then the same profile action the row click uses is
                // built and invoked at once.
                DropdownMenuItem(
                    text = { Text("View profile") },
                    onClick = {
                        menuOpen = false
                        OpenProfileAction(open, entry)()
                    }
                )
                // This item only arms the dialog; nothing is removed until Remove is confirmed
                // there.
                DropdownMenuItem(
                    text = { Text("Remove friend") },
                    onClick = {
                        menuOpen = false
                        confirmRemove = true
                    }
                )
            }
        }
        // The flag is cleared before the call starts, so the dialog closes at once while the
        // removal runs; a failure shows as a toast.
        if (confirmRemove) {
            // Outside tap, Cancel and Remove all clear confirmRemove, but only Remove calls the
            // API.
            AlertDialog(
                onDismissRequest = { confirmRemove = false },
                confirmButton = {
                    TextButton(onClick = {
                        confirmRemove = false
                        vm.run {
                            // The removal is awaited before the reload, so the fresh friends list
                            // no longer holds this entry; storing it in data redraws the
                            // list.
                            vm.api.unfriend(entry.profile.id)
                            // If unfriend or friends throws, this assignment is skipped and data
                            // keeps the old list.
                            data.value = vm.api.friends()
                        }
                    }) { Text("Remove") }
                },
                dismissButton = {
                    TextButton(onClick = { confirmRemove = false }) { Text("Cancel") }
                },
                title = { Text("Remove ${entry.profile.handle}?") },
                text = { Text("They will no longer appear in your friends list.") }
            )
        }
    }
}
