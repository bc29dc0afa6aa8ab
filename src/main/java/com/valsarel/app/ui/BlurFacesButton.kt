package com.valsarel.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Other button of the no-blur reminder: closes the reminder and turns face blurring on. */
@Composable
fun BlurFacesButton(
    confirmNoBlur: MutableState<Boolean>,
    blurFaces: MutableState<Boolean>
) {
    // This button never shares; it only closes the reminder and sets blurFaces, so sharing needs
    // another press.
    TextButton(
        onClick = {
            confirmNoBlur.value = false
            blurFaces.value = true
        },
        content = { Text("Blur faces") }
    )
}
