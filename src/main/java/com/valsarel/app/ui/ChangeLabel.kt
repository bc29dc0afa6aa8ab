/*
 * Renders a change-contact prompt inside a row, coloured with Liber.rose.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.valsarel.app.ui.theme.Liber

@Composable
fun RowScope.ChangeLabel(viaEmail: Boolean) {
                    // True picks the email wording; false picks the phone-number wording.
                    Text(if (viaEmail) "Change email" else "Change number", color = Liber.rose)
}
