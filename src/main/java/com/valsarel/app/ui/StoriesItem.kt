/*
 * Wraps the stories row as a lazy-list item. The story groups are fixed at construction and passed
 * on with the view model.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.Composable

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.StoryGroup

class StoriesItem(private val vm: AppViewModel, private val stories: List<StoryGroup>, private val open: (Route) -> Unit) {
    @Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Content() { StoriesRow(vm, stories, open) }
}
