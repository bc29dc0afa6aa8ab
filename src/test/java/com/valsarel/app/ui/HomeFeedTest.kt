/*
 * Tests the home feed and the widgets shown with it, against the backend. Setup creates members
 * and friendships through `Backend` and the member APIs, and each test then composes HomeFeed,
 * with the top bar when needed. Checks look at the screen, at the view model's cached feed, at
 * routes handed to the feed's navigation callback, and at server calls. Several matchers pair a
 * button's text with an ancestor holding a name, because the same button appears on many cards.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.valsarel.app.createMainThreadComposeRule
import com.valsarel.app.Backend
import com.valsarel.app.FreshChoreographerRule
import com.valsarel.app.data.PostExtras
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class HomeFeedTest {
    @get:Rule(order = -1) val fresh = FreshChoreographerRule()
    @get:Rule val rule = createMainThreadComposeRule()

    @Test
    fun browseTheFeedAndPageOn() {
        val me = Backend.member("Mira")
        val friend = Backend.member("Omar")
        Backend.befriend(me, friend)
        // Twelve posts are made in order, so `ids[0]` is post 1 and `ids[11]` is post 12.
        val ids = (1..12).map { friend.textPost("Omar's post $it") }
        rule.setContent { HomeFeed(me) {} }

        // Newest first, ten to a page.
        rule.waitFor { rule.shows("Omar's post 12") }
        // Only the first page is loaded, posts 12 down to 3.
        assertEquals(10, me.cache.homeFeed.posts.size)
        // `ids[2]` is post 3, the last one on the first page. Scrolling to its key reaches the end
        // of the list and loads the next page.
        rule.onAllNodes(hasScrollToKeyAction()).onFirst().performScrollToKey(ids[2])
        // The second page adds posts 2 and 1.
        rule.waitFor { me.cache.homeFeed.posts.size == 12 }
        rule.onAllNodes(hasScrollToKeyAction()).onFirst().performScrollToKey(ids[0])
        rule.onNodeWithText("Omar's post 1").assertExists()
    }

    @Test
    fun shareReplaceAndRemoveMyNoteAndSeeAFriends() {
        val me = Backend.member("Lina")
        val friend = Backend.member("Kofi")
        Backend.befriend(me, friend)
        runBlocking { friend.api.setNote("At the beach") }
        // The top bar supplies the Create button, and the feed supplies the row of notes.
        rule.setContent { Column { HomeTopBar(me) {}; HomeFeed(me) {} } }
        rule.waitFor { rule.shows("At the beach") }

        // Shared from + → Note, it shows in the row at once.
        rule.onNodeWithContentDescription("Create").performClick()
        rule.tap("Note")
        rule.onNode(hasSetTextAction()).performTextInput("Reading in the park")
        rule.onNodeWithText("Share").performClick()
        // The note must show and the text field must be gone, which means the sharing dialog
        // closed.
        rule.waitFor { rule.shows("Reading in the park") && rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }

        // Tapping my own note reopens the editor, which is cleared before the new text is typed.
        rule.onNodeWithText("Reading in the park").performClick()
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("At the gym")
        rule.onNodeWithText("Share").performClick()
        rule.waitFor { rule.shows("At the gym") && rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }

        rule.onNodeWithText("At the gym").performClick()
        // Limited to the dialog, because "Remove" also labels buttons elsewhere on the feed.
        rule.onNode(hasText("Remove") and hasAnyAncestor(isDialog())).performClick()
        // The dialog's own title says "Your note" too, until the removal is done and it closes.
        rule.waitFor { rule.shows("Your note") && rule.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() && runBlocking { me.api.notes() }.none { it.mine } }
    }

    @Test
    fun suggestedPeopleCanBeAddedOrDismissed() {
        val me = Backend.member("Tara")
        val both = Backend.member("Yusuf")
        val added = Backend.member("Ines")
        val dismissed = Backend.member("Pavel")
        // Both people become friends of my friend, which makes them suggestions.
        Backend.befriend(me, both)
        Backend.befriend(both, added)
        Backend.befriend(both, dismissed)
        rule.setContent { HomeFeed(me) {} }
        // A substring match on the name finds the card, whatever else its text holds.
        val addInes = hasText("Add friend") and hasAnyAncestor(hasText("Ines", substring = true))
        val removePavel = hasText("Remove") and hasAnyAncestor(hasText("Pavel", substring = true))
        rule.waitFor { rule.onAllNodes(addInes).fetchSemanticsNodes().isNotEmpty() && rule.onAllNodes(removePavel).fetchSemanticsNodes().isNotEmpty() }

        rule.onNode(addInes).performClick()
        // Adding must remove that person's Add friend button.
        rule.waitFor { rule.onAllNodes(addInes).fetchSemanticsNodes().isEmpty() }
        assertTrue(runBlocking { me.api.friends() }.outgoing.any { it.toProfileId == added.me!!.profileId })

        rule.onNode(removePavel).performClick()
        rule.waitFor { rule.onAllNodes(removePavel).fetchSemanticsNodes().isEmpty() }
        // Dismissing must also drop the person from the server's suggestions.
        assertTrue(runBlocking { me.api.suggestions() }.none { it.id == dismissed.me!!.profileId })
    }

    @Test
    fun activeNowOpensAFriendsChatOrAnotherProfile() {
        val me = Backend.member("Hana")
        val friend = Backend.member("Ravi")
        val other = Backend.member("Lea")
        Backend.befriend(me, friend)
        Backend.befriend(friend, other)
        // Ravi is active once his live socket is open; one who hides being online, a paused profile and one I blocked are not.
        val unlisted = listOf(Backend.member("Zora").also { runBlocking { it.api.settings(showOnline = false) } },
            Backend.member("Petra").also { runBlocking { it.api.pause() } }, Backend.member("Wanda").also { runBlocking { me.api.block(it.me!!.profileId!!) } })
        // Waits until the friend's socket is open, and those of the three who must stay hidden, so
        // their absence is not just a late connection.
        Backend.await { friend.live.connected.value && unlisted.all { it.live.connected.value } }
        val routes = mutableListOf<Route>()
        rule.setContent { HomeFeed(me) { routes += it } }
        // The friend's entry carries his name and text containing "friend".
        val ravi = hasText("Ravi") and hasText("friend", substring = true)
        val lea = hasText("Lea") and hasText("Woman 30")
        rule.waitFor { rule.onAllNodes(ravi).fetchSemanticsNodes().isNotEmpty() && rule.onAllNodes(lea).fetchSemanticsNodes().isNotEmpty() }

        rule.onNode(ravi).performClick()
        rule.waitFor { routes.isNotEmpty() }
        val chat = runBlocking { me.api.openChat(friend.me!!.profileId!!) }
        // The chat opened through the API must be the one the screen routed to.
        assertEquals(Route.Chat(chat.id), routes.last())

        rule.onNode(lea).performClick()
        // The other entry routes to the profile by the handle the suggestions give for her.
        assertEquals(Route.Profile(runBlocking { me.api.suggestions() }.first { it.id == other.me!!.profileId }.handle), routes.last())
        // None of the three hidden members may be listed as active.
        assertTrue(runBlocking { me.api.activeNow() }.none { p -> unlisted.any { it.me!!.profileId == p.id } })
    }

    @Test
    fun aFacebookOrInstagramLinkPostShowsItsVideoCard() {
        val me = Backend.member("Dana")
        val friend = Backend.member("Ivo")
        Backend.befriend(me, friend)
        // The post carries a video link in its extras and no media.
        runBlocking { friend.api.createPost("Watch this", emptyList(), extras = PostExtras(videoLink = "https://www.instagram.com/reel/C0ffee123/")) }
        rule.setContent { HomeFeed(me) {} }

        rule.waitFor { rule.shows("Watch this") }
        rule.onNodeWithText("Play Instagram video").assertExists()
        // The card says that faces in linked videos are not hidden.
        rule.onNodeWithText("Instagram video · faces are not hidden").assertExists()
    }
}
