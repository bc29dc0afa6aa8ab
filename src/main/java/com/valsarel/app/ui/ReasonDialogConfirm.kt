package com.valsarel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.valsarel.app.ui.theme.Liber

/** Confirm button label of the reason dialog, drawn in the danger color. */
@Composable
private fun RowScope.ReasonDialogConfirm(confirmDestructive: String) {
    // The RowScope receiver restricts this to row content, such as a button's content slot.
    Text(confirmDestructive, color = Liber.danger)
}
