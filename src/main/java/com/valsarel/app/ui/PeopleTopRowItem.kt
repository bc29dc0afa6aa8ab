package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.StoryGroup

private class PeopleTopRowItem(
  private val myNote: String?,
  private val onNote: () -> Unit,
  private val mine: StoryGroup?,
  private val open: (Route) -> Unit,
  private val vm: AppViewModel,
) {
  @Composable
  fun LazyItemScope.Content() {
    val noteText = myNote ?: "Your note"
    val noteMissing = myNote == null
    // 0: no story, 1: story with unseen items, 2: story fully seen
    val state = if (mine == null) 0 else if (!mine.allSeen) 1 else 2
    TopItem(
      noteText,
      noteMissing,
      onNote,
      state,
      avatar = {
        Avatar(vm.me?.name.orEmpty(), vm.me?.profileKind ?: "SINGLE", 60, img(vm, mine?.profile?.avatarUrl ?: vm.cache.myProfile?.avatarUrl))
      },
      createStory = {
        open(Route.CreateStory)
      },
      hasStory = false,
      "Your story",
      seeMore = false,
      onSeeAll = {
        mine?.let { open(Route.Stories(it.profile.id)) } ?: open(Route.CreateStory)
      },
    )
  }
}
