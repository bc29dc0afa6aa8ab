package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.PostItem
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the content for one index; ix must be a valid index of items.
 */
private fun ProfilePostItem(
    items: List<PostItem>,
    vm: AppViewModel,
    open: (Any?) -> Unit,
    self: Boolean,
    scope: CoroutineScope,
    handle: String,
    onBack: () -> Unit,
    posts: SnapshotStateList<PostItem>,
    pState: MutableState<Any?>,
    photosState: MutableState<Any?>,
    reelsState: MutableState<Any?>,
    friendsState: MutableState<Any?>,
): @Composable LazyItemScope.(Int) -> Unit {
    return { ix ->
        val p = items[ix]
        // With no keys, this slot keeps its first PostAction even if posts is replaced.
        val action = remember { PostAction(posts) }
        // Only the owner's own posts get a delete action.
        val onDelete = if (self) remember(vm, scope, handle, onBack, p) {
            // Keyed on p, so a different post at this index rebuilds the action; the state holders
            // are not keys.
            ProfileOwnPostAction(
                vm, scope, handle, onBack, pState, posts,
                photosState, reelsState, friendsState, p,
            )
        } else null
        PostCard(vm, p, open, action, onDelete = onDelete)
        SectionGap()
    }
}
