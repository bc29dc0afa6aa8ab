package com.valsarel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// The "who it's for" filter chip row: Couples / Single women / Single men
// (plus "Anyone" = no filter).
internal class EventsWhoChips(
    private val who: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        Chip("Anyone", who.value == null, remember { { who.value = null } })
        // The stored value is the key; the label is only displayed.
        listOf("COUPLES" to "Couples", "SINGLE_WOMEN" to "Single women", "SINGLE_MEN" to "Single men").forEach { (key, label) ->
            Chip(label, who.value == key, remember(key) { { who.value = key } })
        }
    }
}
