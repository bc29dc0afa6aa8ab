package com.valsarel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Male / Female option chips for the basics form. */
private class GenderChips(private val gender: MutableState<String?>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The first value of each pair is what gets stored; the second is only shown.
        listOf("MALE" to "Male", "FEMALE" to "Female").forEach { (v, label) ->
            Chip(label, gender.value == v, { gender.value = v })
        }
    }
}
