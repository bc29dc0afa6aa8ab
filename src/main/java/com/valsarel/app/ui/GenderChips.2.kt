package com.valsarel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun GenderChips(
    locked: Boolean,
    myGender: MutableState<String>,
) {
    // When locked, a null onClick leaves the chips showing the gender but not changeable.
    Chip("Husband", myGender.value == "MALE", onClick = if (locked) null else { { myGender.value = "MALE" } })
    Chip("Wife", myGender.value == "FEMALE", onClick = if (locked) null else { { myGender.value = "FEMALE" } })
}
