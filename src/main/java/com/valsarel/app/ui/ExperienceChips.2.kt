package com.valsarel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valsarel.app.data.Labels

/** Experience selection chips (single-select). */
@Composable
internal fun ExperienceChips(
    experience: MutableState<String>,
) {
    // Single-select, so a click replaces the value and clicking the selected chip keeps it.
    Labels.experience.forEach { (code, label) ->
        Chip(label, experience.value == code, onClick = {
            experience.value = code
        })
    }
}
