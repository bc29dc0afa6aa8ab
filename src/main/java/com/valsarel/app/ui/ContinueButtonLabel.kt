/*
 * Supplies a row-based button's content, a "Continue" label, wherever a composable RowScope lambda
 * is expected.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.valsarel.app.ui.theme.Liber

private class ContinueButtonLabel(
    private val mode: String,
    private val makePartner: PartnerForm,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            "Continue",
            color = if (mode == "MAKE" && !makePartner.complete) Liber.muted else Liber.rose,
        )
    }
}
