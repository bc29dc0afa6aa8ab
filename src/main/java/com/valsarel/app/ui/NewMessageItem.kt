/*
 * Draws one friend row of the new-message lazy list, picked by index from the held list. The class
 * only holds the friend list, the view model and the navigation callback; the invoke extension
 * reads the entry at the index. It lays out avatar, name column and a message icon in a row.
 * Tapping the row runs an OpenChatAction built from those three values.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.FriendEntry
import com.valsarel.app.ui.theme.Liber

/** The friend rows of the new-message list; a tap opens the chat with that friend. */
internal class NewMessageItem(val items: List<FriendEntry>, val vm: AppViewModel, val open: (Route) -> Unit)

@Composable internal operator fun NewMessageItem.invoke(scope: LazyItemScope, i: Int) {
            /**
             * The index must lie within the list's bounds; otherwise items[i] throws
             * IndexOutOfBoundsException.
             */
            val item = items[i]
            /**
             * The click action is remembered with vm, open and item as keys, so recomposition
             * reuses the same instance until one of those changes.
             */
            Row(
                modifier = Modifier.fillMaxWidth().clickable(onClick = remember(vm, open, item) { OpenChatAction(vm, open, item) }).padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The avatar is drawn at size 48, with its image taken from img applied to the
                // view model and the profile's avatar URL.
                Avatar(item.profile.handle, item.profile.kind, 48, img(vm, item.profile.avatarUrl))
                Spacer(Modifier.width(12.dp))
                // A weight of 1 gives the column all width left after the avatar, spacer and icon,
                // keeping the icon at the row's end.
                Column(Modifier.weight(1f)) {
                    Text(shown(item.profile.handle, item.profile.names, item.profile.verifiedCouple), color = Liber.text, style = MaterialTheme.typography.titleMedium)
                    // The city line is drawn only when city is non-null; an empty city still adds
                    // a Text.
                    item.profile.city?.let { Text(it, color = Liber.muted, style = MaterialTheme.typography.bodySmall) }
                }
                // The text "Message" is the icon's accessibility description.
                Icon(liberChatIcon, "Message", tint = Liber.rose)
            }
        }
