/*
 * Renders one Chip per STAY entry, marking a chip selected when its value equals the current
 * stayType, and writes taps back into the shared EventEditFields state.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.valsarel.app.data.EventEditFields

@Composable
internal fun StayChips(state: MutableState<EventEditFields>) {
    STAY.forEach { (value, label) ->
        val selected = state.value.stayType == value
        Chip(
            label,
            selected,
            remember(value) {
                {
                    // Tapping the selected stay type again clears it.
                    state.value = state.value.copy(
                        stayType = if (state.value.stayType == value) null else value,
                    )
                }
            },
        )
    }
}
