/*
 * Draws a text button that resets removeAskState to null when pressed, using shared label content.
 */
package com.valsarel.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ProfilePageRemoveAskButton(
    private val removeAskState: MutableState<String?>
) {
    @Composable
    operator fun invoke() {
        // The click only clears the state; this button makes no API call.
        TextButton(
            onClick = { removeAskState.value = null },
        ) { Text("Keep it") }
    }
}
