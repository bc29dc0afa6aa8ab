package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Content lambda for the directory list. Argument order must match groupDirectoryScreenContent,
 * because the same-typed MutableState values would swap without any compile error.
 */
class GroupDirectoryScreenContent(
    private val firstState: MutableState<*>,
    private val secondState: MutableState<*>,
    private val callback: (String) -> Unit,
    private val thirdState: MutableState<*>,
    private val fourthState: MutableState<*>,
    private val fifthState: MutableState<*>,
    private val vm: AppViewModel,
    private val scope: CoroutineScope,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        groupDirectoryScreenContent(
            firstState, secondState, callback, thirdState, fourthState, fifthState, vm, scope, listScope,
        )
    }
}
