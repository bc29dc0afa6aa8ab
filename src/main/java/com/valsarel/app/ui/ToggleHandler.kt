/*
 * Captures a state, a scope, a model, an id, an onDone callback and a second state as a (Boolean)
 * function that forwards each checked value to handleToggle.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import kotlinx.coroutines.CoroutineScope

class ToggleHandler(
    val state: MutableState<*>,
    val scope: CoroutineScope,
    val model: AppViewModel,
    val id: String,
    val onDone: () -> Unit,
    val otherState: MutableState<*>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // The new checked value goes after all the captured values.
        handleToggle(state, scope, model, id, onDone, otherState, checked)
    }
}
