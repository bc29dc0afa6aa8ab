/*
 * Both chips read and write a single Boolean state, so exactly one of them is shown selected at
 * any time.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Past/upcoming chips.
internal class EventsPastChips(
    private val past: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Chip("Upcoming", !past.value, remember { { past.value = false } })
        Chip("Past", past.value, remember { { past.value = true } })
    }
}
