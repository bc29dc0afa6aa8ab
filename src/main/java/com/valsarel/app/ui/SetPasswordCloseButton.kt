/*
 * Renders a Cancel button that calls onClose and is disabled whenever the shared busy flag is
 * true.
 */
package com.valsarel.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun SetPasswordCloseButton(
    onClose: () -> Unit,
    busy: MutableState<Boolean>,
) {
    TextButton(
        onClick = onClose,
        enabled = !busy.value,
    ) {
        Text("Cancel")
    }
}
