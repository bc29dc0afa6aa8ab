/*
 * Draws one chip per labelled visibility option; tapping stores that key, so the chip with the
 * matching key shows as selected.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valsarel.app.data.Labels

@Composable
internal fun VisibilityChips(visibility: MutableState<String>) {
    Labels.visibility.forEach { (key, label) ->
        Chip(label, visibility.value == key, { visibility.value = key })
    }
}
