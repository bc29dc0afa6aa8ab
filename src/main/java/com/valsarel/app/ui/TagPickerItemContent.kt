/*
 * Draws one friend row in the tag picker with an avatar, a display name and a checkbox showing
 * whether that profile is in the shared selected list. Tapping the row toggles membership. The
 * list is a snapshot state list, so a change recomposes every row that reads it. Selection is
 * matched by profile id, not by object identity.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.FriendEntry
import com.valsarel.app.data.MiniProfile
import com.valsarel.app.ui.theme.Liber

internal class TagPickerItemContent(
    private val items: List<FriendEntry>,
    private val selected: SnapshotStateList<MiniProfile>,
    private val vm: AppViewModel,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val f = items[index]
        // Checked by id, so a different MiniProfile instance with the same id still counts as
        // selected.
        val on = selected.any { it.id == f.profile.id }
        Row(
            Modifier
                .fillMaxWidth()
                .clickable {
                    // When the row is unticked and the list is already full, the tap is ignored
                    // without feedback.
                    if (on) {
                        // Removes every entry with this id, so duplicates cannot linger after
                        // unticking.
                        selected.removeAll { it.id == f.profile.id }
                    } else if (selected.size < 20) {
                        // At most 20 people can be tagged
                        selected.add(f.profile)
                    }
                }
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(
                f.profile.handle,
                f.profile.kind,
                size = 40,
                img = img(vm, f.profile.avatarUrl),
            )
            Spacer(Modifier.width(10.dp))
            Text(
                shown(f.profile.handle, f.profile.names, f.profile.verifiedCouple),
                color = Liber.text,
                modifier = Modifier.weight(1f),
            )
            // onCheckedChange is null, so the checkbox only shows state and taps go through the
            // row's clickable.
            Checkbox(
                checked = on,
                onCheckedChange = null,
                colors = CheckboxDefaults.colors(checkedColor = Liber.rose),
            )
        }
    }
}
