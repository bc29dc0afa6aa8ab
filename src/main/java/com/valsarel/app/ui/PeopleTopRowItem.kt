/*
 * Builds the bubbles of the people top row: PeopleTopRowMine draws the user's own bubble, and
 * PeopleTopRowItem draws another person's bubble by index. Both pass TopItem a story state of 0, 1
 * or 2 and choose a click target based on whether a story exists.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.StoryGroup
import java.util.Locale

/** My own bubble at the start of the top row: my note, my story, a new story. */
internal class PeopleTopRowMine(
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
    // The avatar falls back from the story group's profile image to the cached profile image, and
    // uses an empty name and "SINGLE" kind when vm.me is null. A click opens the user's own
    // stories if a group exists; otherwise it opens the story creator, the same route as
    // createStory.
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
      online = false,
      "Your story",
      unseen = false,
      onClick = {
        mine?.let { open(Route.Stories(it.profile.id)) } ?: open(Route.CreateStory)
      },
    )
  }
}

/** Someone else's bubble in the top row. */
class PeopleTopRowItem internal constructor(
    private val items: List<TopPerson>,
    private val openRoute: (Route) -> Unit,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // An index outside items throws here.
        val p: TopPerson = items[i]
        // The label keeps the text before " & " from shown, lowercases it and capitalizes the
        // first character. For example, "MIA & LEO" with kind COUPLE becomes "Mia & …". The unseen
        // flag matches story state 1.
        TopItem(
            p.note,
            false,
            null,
            if (p.story == null) 0 else if (!p.story.allSeen) 1 else 2,
            { PeopleTopRowAvatar(p, vm).Content() },
            null,
            p.online,
            shown(p.handle, p.names, p.verified).substringBefore(" & ").lowercase(Locale.ROOT)
                .replaceFirstChar { it.uppercase(Locale.ROOT) }
                .let { if (p.kind == "COUPLE") "$it & …" else it },
            p.story != null && !p.story.allSeen,

            onClick = {
                if (p.story != null) {

                    // A story takes priority over the friend check, so friends who have a story
                    // open their stories, not a chat.
                    openRoute(Route.Stories(p.id))
                } else if (p.friend) {

                    vm.run {
                        // Asks api.openChat for this person's chat and navigates to the id it
                        // returns.
                        openRoute(Route.Chat(vm.api.openChat(p.id).id))
                    }
                } else {
                    // Non-friends without a story go to their profile by handle.
                    openRoute(Route.Profile(p.handle))
                }
            }
        )
    }
}
