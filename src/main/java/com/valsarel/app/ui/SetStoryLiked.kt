package com.valsarel.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.valsarel.app.AppViewModel

/** Toggles the story like; reverts the local state if the request fails. */
internal suspend fun setStoryLiked(
    vm: AppViewModel,
    sid: String,
    on: Boolean,
    liked: SnapshotStateMap<String, Boolean>,
) {
    // on is the state before the toggle: the request sends !on, and failure restores on.
    runCatching { vm.api.likeStory(sid, !on) }.onFailure {
        liked[sid] = on
    }
}
