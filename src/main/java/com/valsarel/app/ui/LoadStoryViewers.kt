package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.StoryItem
import com.valsarel.app.data.StoryViewer

/** Loads who has viewed the current story; an empty list on failure. */
internal suspend fun loadStoryViewers(
    vm: AppViewModel,
    story: StoryItem,
    viewers: MutableState<List<StoryViewer>?>,
) {
    // Any thrown error replaces the previous list with an empty one.
    viewers.value = runCatching { vm.api.storyViewers(story.id) }.getOrDefault(emptyList())
}
