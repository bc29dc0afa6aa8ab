/*
 * Builds the content lambda for a lazy list of profile posts, where each index draws the PostCard
 * for items[ix] and then a SectionGap. Each slot remembers a ReplacePostInList over posts and
 * hands it to the card. When self is true, the slot also builds a DeletePostAction that gets the
 * scope, handle, onBack, posts and the profile, photo, reel and friend states.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.MiniProfile
import com.valsarel.app.data.PhotoItem
import com.valsarel.app.data.PostItem
import com.valsarel.app.data.PublicProfile
import kotlinx.coroutines.CoroutineScope

internal fun ProfilePostItem(
    items: List<PostItem>,
    vm: AppViewModel,
    open: (Route) -> Unit,
    self: Boolean,
    scope: CoroutineScope,
    handle: String,
    onBack: () -> Unit,
    posts: SnapshotStateList<PostItem>,
    pState: MutableState<PublicProfile?>,
    photosState: MutableState<List<PhotoItem>>,
    reelsState: MutableState<List<PostItem>>,
    friendsState: MutableState<List<MiniProfile>?>,
): @Composable LazyItemScope.(Int) -> Unit {
    return { ix ->
        val p = items[ix]
        // With no keys, this slot keeps its first ReplacePostInList even if posts is replaced.
        val action = remember { ReplacePostInList(posts) }
        // Only the owner's own posts get a delete action.
        val onDelete = if (self) remember(vm, scope, handle, onBack, p) {
            // The remember keys include p, so a different post arriving at this index rebuilds its
            // delete action.
            DeletePostAction(
                scope, vm, handle, onBack, pState, posts,
                photosState, reelsState, friendsState, p,
            )
        } else null
        PostCard(vm, p, open, action, onDelete = onDelete)
        SectionGap()
    }
}
