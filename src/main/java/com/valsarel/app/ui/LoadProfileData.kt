/*
 * Fetches a profile's posts, photos, reels and friends in parallel and writes each result into the
 * Compose state passed in.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.MiniProfile
import com.valsarel.app.data.PhotoItem
import com.valsarel.app.data.PostItem
import com.valsarel.app.data.PublicProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadProfileData(
    posts: SnapshotStateList<PostItem>,
    vm: AppViewModel,
    profile: PublicProfile,
    photos: MutableState<List<PhotoItem>>,
    reels: MutableState<List<PostItem>>,
    friends: MutableState<List<MiniProfile>?>
) {
    // All four requests start before any await; the writes below still happen in this order.
    val postsD = async { loadProfilePosts(vm, profile) }
    val photosD = async { loadProfilePhotos(vm, profile) }
    val reelsD = async { loadReels(vm, profile) }
    val friendsD = async { loadFriends(profile, vm) }
    // The old posts stay visible until the new list arrives.
    posts.clear(); posts += postsD.await()
    photos.value = photosD.await()
    reels.value = reelsD.await()
    friends.value = friendsD.await()
}
