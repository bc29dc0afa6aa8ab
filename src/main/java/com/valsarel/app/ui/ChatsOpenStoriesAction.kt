/*
 * When invoked, opens the stories route for the group's profile id, and does nothing when the
 * group is null.
 */
package com.valsarel.app.ui

import com.valsarel.app.data.StoryGroup

internal class ChatsOpenStoriesAction(
  private val group: StoryGroup?,
  private val open: (Route) -> Unit,
) : () -> Unit {
  override fun invoke() {
    group?.let { open(Route.Stories(it.profile.id)) }
  }
}
