/*
 * Renders a small muted note saying invited users join only after they accept. It is followed by
 * the text audienceLabel returns for the group's audience.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.valsarel.app.data.GroupDetail
import com.valsarel.app.ui.theme.Liber

internal class InviteFriendsDialogNote(private val g: GroupDetail) {
    @Composable operator fun invoke(itemScope: LazyItemScope) {
        Text(
            "They are added only after they accept. ${audienceLabel(g.audience)}.",
            style = MaterialTheme.typography.bodySmall, color = Liber.muted)
    }
}
