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
 * Implements () -> Unit so it can be passed as a click handler. Made on a profile page, it holds
 * every state holder load needs, so the reload after a delete refreshes posts, photos, reels and
 * friends together.
 */
class DeletePostAction(private val vm: AppViewModel, private val post: PostItem) : () -> Unit {
    private var reload: () -> Unit = {}

    internal constructor(
        scope: CoroutineScope,
        vm: AppViewModel,
        handle: String,
        onBack: () -> Unit,
        pState: MutableState<PublicProfile?>,
        posts: SnapshotStateList<PostItem>,
        photosState: MutableState<List<PhotoItem>>,
        reelsState: MutableState<List<PostItem>>,
        friendsState: MutableState<List<MiniProfile>?>,
        post: PostItem,
    ) : this(vm, post) {
        reload = { load(scope, vm, handle, onBack, pState, posts, photosState, reelsState, friendsState) }
    }

    /**
     * Removing the post from the shown list is left to the caller.
     */
    suspend fun run() = vm.api.deletePost(post.id)

    override fun invoke() {
        // Reload the whole profile once the post has been deleted.
        vm.run(onOk = reload) { run() }
    }
}
