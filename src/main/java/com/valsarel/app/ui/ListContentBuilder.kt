/*
 * Holds thirteen MutableState values, a coroutine scope, the view model and a result callback, and
 * acts as a (LazyListScope) function. It builds list content by passing all of them, plus the
 * LazyListScope it receives, to listContent.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.EventCard
import com.valsarel.app.data.EventExplore
import com.valsarel.app.data.EventPermissions
import kotlinx.coroutines.CoroutineScope

class ListContentBuilder(
    val firstState: MutableState<String>,
    val secondState: MutableState<Boolean>,
    val thirdState: MutableState<String>,
    val fourthState: MutableState<String?>,
    val fifthState: MutableState<EventPermissions?>,
    val sixthState: MutableState<String?>,
    val seventhState: MutableState<Boolean>,
    val eighthState: MutableState<String>,
    val scope: CoroutineScope,
    val model: AppViewModel,
    val ninthState: MutableState<Boolean>,
    val tenthState: MutableState<Int>,
    val eleventhState: MutableState<List<EventCard>>,
    val twelfthState: MutableState<Boolean>,
    val thirteenthState: MutableState<EventExplore?>,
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
