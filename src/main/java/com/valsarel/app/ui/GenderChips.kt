/*
 * Two ways to draw a pair of gender chips that share a MutableState holding "MALE" or "FEMALE".
 * One is a callable class with Male and Female labels. The other is a function with Husband and
 * Wife labels that can be locked.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Male / Female option chips for the basics form. */
class GenderChips(private val gender: MutableState<String?>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        listOf("MALE" to "Male", "FEMALE" to "Female").forEach { (v, label) ->
            Chip(label, gender.value == v, { gender.value = v })
        }
    }
}

@Composable
internal fun GenderChips(
    locked: Boolean,
    myGender: MutableState<String?>,
) {
    // When locked, no click handler is passed, so this code never writes myGender.
    Chip("Husband", myGender.value == "MALE", onClick = if (locked) null else { { myGender.value = "MALE" } })
    Chip("Wife", myGender.value == "FEMALE", onClick = if (locked) null else { { myGender.value = "FEMALE" } })
}
