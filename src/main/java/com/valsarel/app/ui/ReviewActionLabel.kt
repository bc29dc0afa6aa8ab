/*
 * Draws a bold action label inside a row, where a null onPost marks the action as unavailable.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.valsarel.app.ui.theme.Liber

// A button label: rose while posting is possible, muted otherwise.
@Composable
internal fun RowScope.ReviewActionLabel(
    action: String,
    onPost: (() -> Unit)?,
) {
    // onPost is only checked for null and never invoked here, so the click belongs to the
    // enclosing button.
    Text(
        text = action,
        color = if (onPost != null) Liber.rose else Liber.muted,
        fontWeight = FontWeight.Bold,
    )
}
