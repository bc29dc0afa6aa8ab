/*
 * Renders one lazy-list row: takes the post at the given index from items, shows it in a PostCard
 * whose change and delete callbacks act on the shared posts list, then adds a section gap below
 * it.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.PostItem
import kotlinx.coroutines.CoroutineScope

internal class MyPostsItem(
    private val items: List<PostItem>,
    private val vm: AppViewModel,
    private val open: (Route) -> Unit,
    private val scope: CoroutineScope,
    private val posts: SnapshotStateList<PostItem>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val post = items[index]
        val replacePost = remember { MyPostsReplaceItem(posts) }
        // Keyed on the post, so a fresh delete callback is built when this row shows a different
        // post.
        val onDeleted = remember(vm, scope, post) { MyPostsDeleteClick(vm, scope, posts, post) }
        PostCard(
            vm = vm,
            p = post,
            open = open,
            onChange = replacePost,
            onDelete = onDeleted,
        )
        SectionGap()
    }
}
