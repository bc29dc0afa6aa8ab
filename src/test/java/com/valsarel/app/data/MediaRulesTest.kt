/*
 * Checks story, reel and live rules on the backend between accounts: two friends from friends()
 * and an unrelated member. Each refusal's HTTP status comes from refused in ChatRulesTest.
 */
package com.valsarel.app.data

import com.valsarel.app.Backend
import com.valsarel.app.ui.friends
import com.valsarel.app.ui.png
import kotlinx.coroutines.runBlocking
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the story, reel and live jobs rest on, as the backend holds them between accounts. */
@RunWith(RobolectricTestRunner::class)
class MediaRulesTest {
    @Test
    fun storiesAndReelsReachFriendsOnlyAndOnlyTheirAuthorChangesThem() = runBlocking {
        val (me, friend) = friends("Ayla", "Bram")
        val stranger = Backend.member("Cato")
        val story = me.api.createStory(png(), "Hi").storyId!!
        // To a stranger the story does not exist, so the reply is 404 rather than 403.
        assertEquals(404, refused { stranger.api.viewStory(story) })
        assertEquals(403, refused { friend.api.storyViewers(story) })
        assertEquals(403, refused { friend.api.deleteStory(story) })
        // The author replying to her own story is a bad request: 400.
        assertEquals(400, refused { me.api.replyStory(story, "to myself") })
        // A reel is out once published, and then in the reels, never in the home feed.
        val reel = me.api.createReel("Jump", ByteArray(64).toRequestBody(), extras = PostExtras(deviceBlurred = true)).postId
        assertTrue(friend.api.reels(null, null).items.isEmpty())
        me.api.publish(reel)
        // After publishing, the friend's reels hold exactly this reel.
        assertEquals(listOf(reel), friend.api.reels(null, null).items.map { it.id })
        assertTrue(friend.api.feed(null).items.none { it.id == reel })
    }

    @Test
    fun onlyTheHostRunsALiveAndAnEndedOneTakesNoViewers() = runBlocking {
        val (host, friend) = friends("Dora", "Emil")
        val stranger = Backend.member("Finn")
        val live = host.api.startLive("Q&A").id
        // The stranger gets 404, the friend 403: he sees the live but may not end it.
        assertEquals(404, refused { stranger.api.liveJoin(live) })
        assertEquals(403, refused { friend.api.liveEnd(live) })
        // The friend's join makes him the one viewer.
        assertEquals(1, friend.api.liveJoin(live).viewers)
        host.api.liveEnd(live)
        // Commenting on an ended live is a conflict: 409.
        assertEquals(409, refused { friend.api.liveComment(live, "late") })
        assertTrue(friend.api.liveList().none { it.id == live })
    }
}
