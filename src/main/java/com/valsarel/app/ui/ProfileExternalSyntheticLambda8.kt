/*
 * Holds everything the profile page's lazy list needs: the flag, friend list, public profile,
 * callbacks, activity result launcher, view model, scope, handle, back action and many state
 * holders. It replays them into profilePageListContent once a LazyListScope is supplied, so the
 * list's content builder can be passed around as an ordinary one-argument function.
 */
package com.valsarel.app.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.PublicProfile
import kotlinx.coroutines.CoroutineScope

class ProfileExternalSyntheticLambda8(
    private val flag: Boolean,
    private val list: SnapshotStateList<*>,
    private val profile: PublicProfile,
    private val function: (Any?) -> Any?,
    private val state: MutableState<*>,
    private val launcher: ManagedActivityResultLauncher<*, *>,
    private val model: AppViewModel,
    private val stateA: MutableState<*>,
    private val stateB: MutableState<*>,
    private val stateC: MutableState<*>,
    private val function1: (Any?, Any?, Any?) -> Any?,
    private val scope: CoroutineScope,
    private val handle: String,
    private val onBack: () -> Any?,
    private val stateD: MutableState<*>,
    private val stateE: MutableState<*>,
    private val stateF: MutableState<*>,
    private val stateG: MutableState<*>,
    private val stateH: MutableState<*>,
    private val stateI: MutableState<*>,
    private val stateJ: MutableState<*>,
    private val stateK: MutableState<*>
) : (Any?) -> Any? {
    /**
     * Values go to profilePageListContent in constructor order, with the scope last. Swapping two
     * same-typed constructor parameters would quietly hand the wrong state to a slot. A
     * non-LazyListScope argument fails the cast.
     */
    override fun invoke(p1: Any?): Any? = profilePageListContent(
        flag, list, profile, function, state, launcher, model,
        stateA, stateB, stateC, function1, scope, handle, onBack,
        stateD, stateE, stateF, stateG, stateH, stateI, stateJ, stateK,
        p1 as LazyListScope
    )
}
