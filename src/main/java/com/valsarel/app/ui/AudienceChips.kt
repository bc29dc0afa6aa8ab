/*
 * Shows an All chip and one chip per audience value, each setting the shared audience state when
 * tapped.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun AudienceChips(audience: MutableState<String?>) {
    val set = listOf("COUPLES", "SINGLES", "MIXED")
    // Null stands for no audience filter.
    Chip("All", selected = audience.value == null, onClick = { audience.value = null })
    set.forEach { a ->
        Chip(audienceLabel(a), selected = audience.value == a, onClick = { audience.value = a })
    }
}
