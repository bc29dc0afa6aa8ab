/*
 * Deletes the story by id through the API; errors reach the caller.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.StoryItem

/** Deletes the current story. */
internal suspend fun deleteStoryAction(vm: AppViewModel, story: StoryItem) {
    vm.api.deleteStory(story.id)
}
