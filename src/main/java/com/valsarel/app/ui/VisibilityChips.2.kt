package com.valsarel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valsarel.app.data.Labels

/** Visibility selection chips (single-select). */
@Composable
internal fun VisibilityChips(
    visibility: MutableState<String>,
) {
    // Highlights only the chip whose code equals the value, so an unknown value highlights none.
    Labels.visibility.forEach { (code, label) ->
        Chip(label, visibility.value == code, onClick = {
            visibility.value = code
        })
    }
}
