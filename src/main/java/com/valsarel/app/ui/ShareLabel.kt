/*
 * Shows the share button's text: busy decides the wording and ready decides the color.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.valsarel.app.ui.theme.Liber

/** Rose label when ready, muted otherwise; "Uploading…" while working. */
@Composable
fun RowScope.ShareLabel(ready: Boolean, busy: MutableState<Boolean>) {
    // Busy takes priority for the wording, so a ready label still reads Uploading while busy is
    // set.
    Text(
        if (busy.value) "Uploading\u2026" else "SHARE",
        color = if (ready) Liber.rose else Liber.muted,
        fontWeight = FontWeight.Bold
    )
}
