/*
 * Fills a profile's overflow dropdown with up to three actions and drives them through
 * caller-owned state holders. Each item sets menuState to false before acting. Unfriend runs
 * through vm.run. Report and Block only flip the reportingState or confirmBlockState flags, which
 * the caller reads.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.MiniProfile
import com.valsarel.app.data.PhotoItem
import com.valsarel.app.data.PostItem
import com.valsarel.app.data.PublicProfile

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.ProfileDropdownMenuContent(
    profile: PublicProfile,
    vm: AppViewModel,
    scope: CoroutineScope,
    handle: String,
    onBack: () -> Unit,
    menuState: MutableState<Boolean>,
    profileState: MutableState<PublicProfile?>,
    posts: SnapshotStateList<PostItem>,
    photosState: MutableState<List<PhotoItem>>,
    reelsState: MutableState<List<PostItem>>,
    friendsState: MutableState<List<MiniProfile>?>,
    reportingState: MutableState<Boolean>,
    confirmBlockState: MutableState<Boolean>
) {
    // Only offered while the two users are friends; reloads the profile afterwards
    if (profile.friendship.state == "FRIENDS") {
        // Hands vm.run an onOk callback that calls load with the same scope, handle, onBack and
        // state holders the caller passed in, so the reload writes into the lists the screen
        // already shows.
        DropdownMenuItem(
            text = { Text("Unfriend") },
            onClick = {
                menuState.value = false
                vm.run(
                    onOk = { load(scope, vm, handle, onBack, profileState, posts, photosState, reelsState, friendsState) },
                ) {
                    // The onOk callback refills the profile, posts, photos, reels and friends
                    // lists, not only the profile, so every tab reflects the ended friendship.
                    unfriendProfile(vm, profile)
                }
            },
        )
    }
    DropdownMenuItem(
        text = { Text("Report") },
        onClick = {
            menuState.value = false
            reportingState.value = true // shows Report dialog
        },
    )
    // Block makes no call here; it only raises confirmBlockState, so the block waits on whatever
    // code reads that flag.
    DropdownMenuItem(
        text = { Text("Block") },
        onClick = {
            menuState.value = false
            confirmBlockState.value = true
        },
    )
}
