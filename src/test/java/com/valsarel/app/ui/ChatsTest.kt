/*
 * Checks the chats list and the new message screen as Asha, with Ravi writing, setting a note or
 * posting a story through his own API. Navigation is observed by collecting each Route the screen
 * hands to its callback.
 */
package com.valsarel.app.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.valsarel.app.FreshChoreographerRule
import com.valsarel.app.createMainThreadComposeRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatsTest {
    /**
     * A lower order makes this rule wrap the compose rule.
     */
    @get:Rule(order = -1) val fresh = FreshChoreographerRule()
    // Coroutines that the screen starts resume on the main thread, as on a phone, when their network call returns.
    @get:Rule val rule = createMainThreadComposeRule()

    @Test
    fun aNewMessageShowsLiveWithItsUnreadCount() {
        val p = ChatPair()
        rule.setContent { ChatsScreen(p.me, {}, null) }
        // The empty-state text shows that the list has loaded with no messages yet.
        rule.waitForText("Tap a friend above, or start a new message.")
        runBlocking { p.other.api.sendMessage(p.chat, "Hey Asha") }
        // Matched as a substring, since a row's text need not equal the message alone.
        rule.waitForText("Hey Asha", substring = true)
        // One unread message shows as 1, and after the second as 2.
        rule.onNodeWithText("1").assertExists()
        runBlocking { p.other.api.sendMessage(p.chat, "Are you free?") }
        rule.waitForText("Are you free?", substring = true)
        rule.onNodeWithText("2").assertExists()
    }

    @Test
    fun aNewMessageToAFriendOpensTheirChat() {
        val p = ChatPair()
        val opened = mutableListOf<Route>()
        rule.setContent { NewMessageScreen(p.me, { opened += it }, {}) }
        rule.waitForText("Ravi")
        rule.onNodeWithText("Ravi").performClick()
        rule.waitFor { opened.isNotEmpty() }
        // Exactly one route is sent, and it is to the chat ChatPair opened, not a new one.
        assertEquals(Route.Chat(p.chat), opened.single())
    }

    @Test
    fun aFriendsNoteOpensTheirChatAndTheirStoryTheStories() {
        val p = ChatPair()
        // Ravi's note and story give him two tiles on Asha's list.
        runBlocking { p.other.api.setNote("Free tonight"); p.other.api.createStory(png(), "Sunset") }
        val opened = mutableListOf<Route>()
        rule.setContent { ChatsScreen(p.me, { opened += it }, null) }
        rule.waitForText("Free tonight")
        rule.onNodeWithText("Free tonight").performClick()
        rule.waitFor { opened.isNotEmpty() }
        // Tapping the note opens his chat.
        assertEquals(Route.Chat(p.chat), opened.last())
        // Ravi's tiles: his note, then his story.
        val tiles = hasText("Ravi") and hasClickAction()
        // Ravi's tiles are the clickable nodes with his name, and both must have loaded.
        rule.waitFor { rule.onAllNodes(tiles).fetchSemanticsNodes().size >= 2 }
        rule.onAllNodes(tiles)[1].performClick()
        // The second tile opens Ravi's stories, named by his profile id.
        assertEquals(Route.Stories(p.other.me!!.profileId!!), opened.last())
    }
}
