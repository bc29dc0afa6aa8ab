/*
 * Labels a password field's visibility toggle: "Hide" while show is true, otherwise "Show", in
 * muted colour; it reads show but never flips it.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valsarel.app.ui.theme.Liber

class PasswordFieldButtonLabel(
    private val show: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        Text(if (show.value) "Hide" else "Show", color = Liber.muted)
    }
}
