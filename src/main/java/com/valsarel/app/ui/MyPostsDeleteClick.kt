/*
 * Click handler that runs deletePost for post p through vm.run, and passes myPostsScreenLoad as
 * the onOk step to reload posts in scope.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.PostItem
import kotlinx.coroutines.CoroutineScope

internal class MyPostsDeleteClick(
    private val vm: AppViewModel,
    private val scope: CoroutineScope,
    private val posts: SnapshotStateList<PostItem>,
    private val p: PostItem,
) : () -> Unit {

    override fun invoke() {
        vm.run(
            onOk = { myPostsScreenLoad(scope, posts, vm) },
        ) { vm.api.deletePost(p.id) }
    }
}
