/*
 * Draws one chip per labelled experience option; tapping a chip writes its key into the shared
 * state.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valsarel.app.data.Labels

@Composable
internal fun ExperienceChips(experience: MutableState<String>) {
    Labels.experience.forEach { (key, label) ->
        Chip(label, experience.value == key, { experience.value = key })
    }
}
