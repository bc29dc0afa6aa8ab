/*
 * Renders one post card in a lazy list and wires its edit, report and delete callbacks to the
 * shared posts list and report state.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.PostItem

class PostCardItem(private val vm: AppViewModel, private val post: PostItem, private val open: (Route) -> Unit, private val posts: androidx.compose.runtime.snapshots.SnapshotStateList<PostItem>, private val reportFor: androidx.compose.runtime.MutableState<PostItem?>) {

    @Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Content() {
        // onChange replaces the entry with the same id as the edited post; if no entry matches,
        // the list stays unchanged.
        PostCard(vm, post, open,
            onChange = remember(posts) { { n: PostItem -> val i = posts.indexOfFirst { it.id == n.id }; if (i >= 0) posts[i] = n } },
            onReport = remember(post) { { reportFor.value = post } },
            onDelete = if (post.mine) remember(vm, posts, post) {
                {
                    // Only own posts get a delete handler. The delete runs through
                    // DeletePostAction.run, and onOk drops every entry with that id and shows a
                    // toast.
                    vm.run(onOk = {
                        posts.removeAll { p -> p.id == post.id }; vm.setToast("Deleted")
                    }) { DeletePostAction(vm, post).run() }
                }
            } else null
        )
        SectionGap()
    }
}
