/*
 * Draws a text button that resets removeAskState to null when pressed, using shared label content.
 */
package com.valsarel.app.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ProfilePageRemoveAskButton(
    private val removeAskState: MutableState<String?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The click only clears the state; this button makes no API call.
        TextButton(
            onClick = { removeAskState.value = null },
            // Button content held by the Compose-generated singleton of Profile.kt
            content = `ComposableSingletons$ProfileKt`.lambda_2
        )
    }
}
