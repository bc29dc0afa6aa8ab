/*
 * Shows a small muted note saying each invitation is private and joined only on acceptance, ending
 * with the event's who value.
 */
package com.valsarel.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.valsarel.app.data.EventDetail
import com.valsarel.app.ui.theme.Liber

@Composable
internal fun InviteNoteItem(
    e: EventDetail,
) {
        Text(
            "Each person gets a private invitation and joins only if they accept. For ${e.who}.",
            color = Liber.muted,
            style = MaterialTheme.typography.bodySmall
        )
}
