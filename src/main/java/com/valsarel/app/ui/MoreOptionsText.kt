/*
 * Rose-coloured row text whose wording follows more, the hide prompt when true and the
 * optional-fields prompt when false, and it only reads that state.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valsarel.app.ui.theme.Liber

@Composable
internal fun RowScope.MoreOptionsText(
    more: MutableState<Boolean>,
) {
    Text(
        if (more.value) "Hide extra options" else "More options (city, about, …) – optional",
        color = Liber.rose,
    )
}
