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

class ProfilePageListContent(
    private val self: Boolean,
    private val posts: SnapshotStateList<*>,
    private val profile: PublicProfile,
    private val open: (Any?) -> Any?,
    private val tab: MutableState<*>,
    private val picker: ManagedActivityResultLauncher<*, *>,
    private val vm: AppViewModel,
    private val photoMenu: MutableState<*>,
    private val uploadWhich: MutableState<*>,
    private val friends: MutableState<*>,
    private val call: (Any?, Any?, Any?) -> Any?,
    private val scope: CoroutineScope,
    private val handle: String,
    private val onBack: () -> Any?,
    private val loadedProfile: MutableState<*>,
    private val meetWith: MutableState<*>,
    private val respond: MutableState<*>,
    private val photos: MutableState<*>,
    private val reels: MutableState<*>,
    private val menu: MutableState<*>,
    private val reporting: MutableState<*>,
    private val confirmBlock: MutableState<*>
) : (Any?) -> Any? {
    /**
     * Values go to profilePageListContent in constructor order, with the scope last. Swapping two
     * same-typed constructor parameters would quietly hand the wrong state to a slot. A
     * non-LazyListScope argument fails the cast.
     */
    override fun invoke(listScope: Any?): Any? = profilePageListContent(
        self, posts, profile, open, tab, picker, vm,
        photoMenu, uploadWhich, friends, call, scope, handle, onBack,
        loadedProfile, meetWith, respond, photos, reels, menu, reporting, confirmBlock,
        listScope as LazyListScope
    )
}
