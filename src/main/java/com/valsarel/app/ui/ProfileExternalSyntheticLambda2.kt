/*
 * Bundles the profile page's state holders, scope, view model, handle and back action into a
 * one-argument function that passes a yes/no result on to profilePageOnResult.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valsarel.app.AppViewModel
import kotlinx.coroutines.CoroutineScope

class ProfileExternalSyntheticLambda2(
    private val state: MutableState<*>,
    private val scope: CoroutineScope,
    private val model: AppViewModel,
    private val handle: String,
    private val onBack: () -> Any?,
    private val stateA: MutableState<*>,
    private val list: SnapshotStateList<*>,
    private val stateB: MutableState<*>,
    private val stateC: MutableState<*>,
    private val stateD: MutableState<*>
) : (Any?) -> Any? {
    /**
     * The argument is cast to Boolean, so a null or non-Boolean value throws instead of reaching
     * profilePageOnResult.
     */
    override fun invoke(p1: Any?): Any? = profilePageOnResult(
        state, scope, model, handle, onBack,
        stateA, list, stateB, stateC, stateD, p1 as Boolean
    )
}
