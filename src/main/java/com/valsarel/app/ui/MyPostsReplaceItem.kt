/*
 * Swaps an updated post into the first entry of posts with the same id, and leaves posts unchanged
 * when no id matches.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valsarel.app.data.PostItem

internal class MyPostsReplaceItem(
    private val posts: SnapshotStateList<PostItem>,
) : (PostItem) -> Unit {

    override fun invoke(n: PostItem) {
        val i = posts.indexOfFirst { it.id == n.id }
        if (i >= 0) posts[i] = n
    }
}
