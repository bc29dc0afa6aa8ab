/*
 * Tests the story screens under Robolectric. Members are set up, and stories posted, through the
 * backend API (friends and the story extension), or through the screen in the first test. Each
 * test then composes one screen, drives it with taps and text, and checks views, likes, replies or
 * deletion back through the API.
 */
package com.valsarel.app.ui

import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.valsarel.app.createMainThreadComposeRule
import com.valsarel.app.AppViewModel
import com.valsarel.app.Backend
import com.valsarel.app.FreshChoreographerRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Two new members whose profiles are friends; the second is a man. */
fun friends(a: String, b: String): Pair<AppViewModel, AppViewModel> =
    (Backend.member(a) to Backend.member(b, "MALE")).also { Backend.befriend(it.first, it.second) }

/**
 * Every test runs on a display 2000 dp tall.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class StoriesTest {
    /**
     * Order -1 makes this the outer rule, around the compose rule.
     */
    @get:Rule(order = -1) val fresh = FreshChoreographerRule()
    @get:Rule val rule = createMainThreadComposeRule()

    /**
     * Posts png() with the caption through the API and returns the story id; the !! fails the test
     * if none comes back.
     */
    private fun AppViewModel.story(caption: String) = runBlocking { api.createStory(png(), caption) }.storyId!!

    @Test
    fun postAStoryAndSeeItInTheStoriesRow() {
        val me = Backend.member("Zara")
        // The photo that the screen's picker will be handed.
        val photo = pickable("story.png", png())
        var route by mutableStateOf<Route?>(null)
        rule.setContent {
            // Picker stands as the activity result registry owner, so the picker launched by
            // CreateStoryScreen gets photo back. HomeFeed's callback sets route to open the create
            // screen, and CreateStoryScreen's callback resets it to null, back to the feed.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides Picker(listOf(photo))) {
                if (route == Route.CreateStory) CreateStoryScreen(me) { route = null } else HomeFeed(me) { route = it }
            }
        }
        rule.waitFor { rule.shows("Create story") }
        rule.onNodeWithText("Create story").performClick()
        rule.onNodeWithText("Add text (optional)").performTextInput("Morning run")
        rule.onNodeWithText("Share to story").performClick()
        rule.waitFor { rule.shows("Your story") }
        // Exactly one story holding exactly one item, with the typed caption.
        assertEquals("Morning run", runBlocking { me.api.stories() }.single().items.single().caption)
    }

    @Test
    fun watchStoriesThatMoveOnByThemselvesAndOnATap() {
        val (me, friend) = friends("Noor", "Eli")
        listOf("First", "Second", "Third").forEach { friend.story(it) }
        rule.setContent { StoryViewer(me, friend.me!!.profileId!!, {}) {} }
        rule.waitFor { rule.shows("First") }
        // Five seconds on, the next one shows by itself; a tap on the right goes on at once.
        rule.waitFor { rule.shows("Second") }
        // centerRight lies on the very edge, so the click is moved 5 px inward to land on the
        // screen.
        rule.onRoot().performTouchInput { click(centerRight.copy(x = centerRight.x - 5)) }
        rule.waitFor { rule.shows("Third") }
        // Only the first two items, the ones moved past, are checked; each must have exactly one
        // view.
        assertTrue(runBlocking { friend.api.stories() }.single().items.take(2).all { it.views == 1 })
    }

    @Test
    fun likeAndReplyToAStory() {
        val (me, friend) = friends("Ada", "Tom")
        val id = friend.story("Sunset")
        var closed = false
        rule.setContent { StoryViewer(me, friend.me!!.profileId!!, {}) { closed = true } }
        rule.waitFor { rule.shows("Sunset") }
        rule.onNodeWithText("🤍").performClick()
        // The liker is the only viewer, and the wait ends once the server marks them as liked.
        rule.waitFor { runBlocking { friend.api.storyViewers(id) }.singleOrNull()?.liked == true }

        rule.onNode(hasSetTextAction()).performTextInput("Beautiful!")
        rule.onNodeWithContentDescription("Send").performClick()
        // A second reply, typed after the first went, holds the story as the first did.
        rule.onNode(hasSetTextAction()).performTextInput("Again")
        rule.waitFor { me.toast == "Sent – it's in your chat" }
        val chat = runBlocking { friend.api.conversations() }.single()
        val reply = runBlocking { friend.api.messages(chat.id) }.items.last()
        // The last message is the first reply, so "Again" was never sent.
        assertEquals("STORY_REPLY" to "Beautiful!", reply.kind to reply.text)
        // With one story, moving on would call the close callback. Six seconds on the test clock
        // must still leave closed false.
        rule.mainClock.advanceTimeBy(6_000)
        assertFalse(closed)
    }

    @Test
    fun seeWhoViewedMyStoryThenDeleteIt() {
        val (me, friend) = friends("Mia", "Leo")
        val id = me.story("At the lake")
        // One view and one like, so the owner's counter reads 1 and 1.
        runBlocking { friend.api.viewStory(id); friend.api.likeStory(id, true) }
        var closed = false
        // Opens the viewer on the member's own stories, which shows the counters and the delete
        // button.
        rule.setContent { StoryViewer(me, me.me!!.profileId!!, {}) { closed = true } }
        rule.waitFor { rule.shows("👁 1 viewers  ·  ❤️ 1") }
        rule.onNodeWithText("👁 1 viewers  ·  ❤️ 1").performClick()
        rule.waitFor { rule.shows("Viewers") && rule.shows("Leo") }
        rule.onNodeWithText("Close").performClick()

        rule.onNodeWithContentDescription("Delete story").performClick()
        rule.onNodeWithText("Delete").performClick()
        // Deleting the only story closes the viewer through its callback.
        rule.waitFor { closed }
        assertTrue(runBlocking { me.api.stories() }.isEmpty())
    }
}
