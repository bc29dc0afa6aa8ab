/*
 * Bundles the profile page's state holders, scope, view model, handle and back action into a
 * one-argument function that passes a yes/no result on to profilePageOnResult.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valsarel.app.AppViewModel
import kotlinx.coroutines.CoroutineScope

class ProfilePageOnResult(
    private val overlay: MutableState<*>,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val handle: String,
    private val onBack: () -> Any?,
    private val profile: MutableState<*>,
    private val posts: SnapshotStateList<*>,
    private val photos: MutableState<*>,
    private val reels: MutableState<*>,
    private val friends: MutableState<*>
) : (Any?) -> Any? {
    /**
     * The argument is cast to Boolean, so a null or non-Boolean value throws instead of reaching
     * profilePageOnResult.
     */
    override fun invoke(refresh: Any?): Any? = profilePageOnResult(
        overlay, scope, vm, handle, onBack,
        profile, posts, photos, reels, friends, refresh as Boolean
    )
}
