/*
 * Bundles everything feedListContent needs into one value that can be invoked as a LazyListScope
 * builder. HomeFeed creates one on each composition inside its LazyColumn and invokes it there.
 * The call passes every field on unchanged, with the list scope last.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ActivePerson
import com.valsarel.app.data.FriendEntry
import com.valsarel.app.data.NoteItem
import com.valsarel.app.data.PostItem

class FeedListContent(
    @JvmField val posts: SnapshotStateList<PostItem>,
    @JvmField val active: List<ActivePerson>,
    @JvmField val cache: HomeFeedCache,
    @JvmField val cursor: String,
    @JvmField val vm: AppViewModel,
    @JvmField val open: (Route) -> Unit,
    @JvmField val friends: List<FriendEntry>,
    @JvmField val reportFor: MutableState<PostItem?>,
    @JvmField val notes: MutableState<List<NoteItem>>
) : (LazyListScope) -> Unit {

    override fun invoke(list: LazyListScope) {
        return feedListContent(posts, active, cache, cursor, vm, open, friends, reportFor, notes, list)
    }
}
