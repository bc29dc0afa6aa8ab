/*
 * Captures a model, two states, a scope, an id and an onDone callback as a (String) function that
 * hands each submitted text to handleSubmittedText.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import kotlinx.coroutines.CoroutineScope

class TextSubmittedHandler(
    val model: AppViewModel,
    val state: MutableState<*>,
    val scope: CoroutineScope,
    val id: String,
    val onDone: () -> Unit,
    val otherState: MutableState<*>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        // The submitted text goes after all the captured values.
        handleSubmittedText(model, state, scope, id, onDone, otherState, text)
    }
}
