/*
 * Draws one chip per TABS entry and marks as selected the chip whose key equals the shared tab
 * state.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun EventTabChips(
    tab: MutableState<String>,
) {
    val tabs = TABS
    for (entry in tabs) {
        val key = entry.first
        val label = entry.second
        val selected = tab.value == key
        // Keyed on the tab key, so each chip keeps the same click lambda across recompositions.
        val onLambda = remember(key) {
            { tab.value = key }
        }
        Chip(label, selected, onClick = onLambda)
    }
}
