/*
 * Holds thirteen MutableState values, a coroutine scope, the view model and a result callback, and
 * acts as a (LazyListScope) function. It builds list content by passing all of them, plus the
 * LazyListScope it receives, to listContent.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import kotlinx.coroutines.CoroutineScope

class ListContentBuilder(
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val fifthState: MutableState<*>,
    val sixthState: MutableState<*>,
    val seventhState: MutableState<*>,
    val eighthState: MutableState<*>,
    val scope: CoroutineScope,
    val model: AppViewModel,
    val ninthState: MutableState<*>,
    val tenthState: MutableState<*>,
    val eleventhState: MutableState<*>,
    val twelfthState: MutableState<*>,
    val thirteenthState: MutableState<*>,
    val onResult: (String) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // The order matters: scope and model sit between eighthState and ninthState, and listScope
        // comes last. All states share the type MutableState<*>, so swapping two of them still
        // compiles and quietly binds the wrong state.
        listContent(
            firstState, secondState, thirdState, fourthState, fifthState, sixthState, seventhState, eighthState,
            scope, model, ninthState, tenthState, eleventhState, twelfthState, thirteenthState, onResult, listScope,
        )
    }
}
