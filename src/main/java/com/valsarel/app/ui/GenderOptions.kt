/*
 * Shows MALE and FEMALE chips, selecting the one equal to myGender, and each tap writes its code
 * unless locked.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun GenderOptions(
    locked: Boolean,
    myGender: MutableState<String?>,
) {
    // When locked, onClick is null instead of a setter, so no chip writes to myGender, and a null
    // gender leaves both unselected.
    listOf("MALE" to "Male", "FEMALE" to "Female").forEach { (code, label) ->
        Chip(label, myGender.value == code,
            onClick = if (locked) null else { { myGender.value = code } })
    }
}
