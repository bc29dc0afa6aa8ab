package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.MiniProfile
import com.valsarel.app.data.PhotoItem
import com.valsarel.app.data.PostItem
import com.valsarel.app.data.PublicProfile
import kotlinx.coroutines.CoroutineScope

/**
 * Implements () -> Unit so it can be passed as a click handler. It holds every state holder
 * profilePageLoad needs, so the reload after a delete refreshes posts, photos, reels and friends
 * together.
 */
internal class DeletePostAction(
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val handle: String,
    private val onBack: () -> Unit,
    private val pState: MutableState<PublicProfile?>,
    private val posts: SnapshotStateList<PostItem>,
    private val photosState: MutableState<List<PhotoItem>>,
    private val reelsState: MutableState<List<PostItem>>,
    private val friendsState: MutableState<List<MiniProfile>>,
    private val post: PostItem,
) : () -> Unit {
    override fun invoke() {
        // Reload the whole profile once the post has been deleted.
        vm.run(
            success = { profilePageLoad(scope, vm, handle, onBack, pState, posts, photosState, reelsState, friendsState) },
        ) { vm.api.deletePost(post.id) }
    }
}
