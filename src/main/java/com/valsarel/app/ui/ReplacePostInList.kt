package com.valsarel.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.valsarel.app.data.PostItem

/**
 * Replaces the post with the same id; no-op if missing (does not append).
 */
internal class ReplacePostInList(private val posts: SnapshotStateList<PostItem>) : Function1<PostItem, Unit> {
    override fun invoke(n: PostItem) {
        // Only the first matching id is replaced; a missing id changes nothing, so the list never
        // grows.
        val idx = posts.indexOfFirst { it.id == n.id }.takeIf { it >= 0 }
        if (idx != null) posts[idx] = n
    }
}
