/*
 * Checks the notifications tab against the test backend. Other members act through the API first,
 * then Ana's tab is shown, and the test checks which notification rows appear, whether opening the
 * list marks them read and clears the badge, and which Route a tapped row hands to the tab's
 * callback. Each test collects routes in its own list, so a tap's target can be compared with the
 * whole list.
 */
package com.valsarel.app.ui

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.valsarel.app.createMainThreadComposeRule
import com.valsarel.app.Backend
import com.valsarel.app.FreshChoreographerRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @get:Rule(order = -1) val fresh = FreshChoreographerRule()
    @get:Rule val rule = createMainThreadComposeRule()

    @Test
    fun theListIsMarkedReadTheBadgeClearsAndATapOpensItsTarget() {
        val ana = Backend.member("Ana")
        runBlocking {
            // Ana's profile is opened to single men before Raj, a MALE member, sends his request.
            ana.api.updateProfile(ana.api.profileBody(allowSingleMale = true))
            Backend.member("Raj", "MALE").api.sendRequest(ana.me!!.profileId!!, null)
        }
        ana.refreshBadges()
        // The badge is first awaited at 1, so its later drop to 0 can only come from showing the
        // list.
        Backend.await { ana.badges.notifications == 1 }
        val opened = mutableListOf<Route>()
        rule.setContent { NotificationsTab(ana) { opened += it } }
        rule.waitForText("Raj sent you a friend request", substring = true)
        rule.waitFor { ana.badges.notifications == 0 }
        // single() also checks that the one request made exactly one notification, and that it is
        // stored as read on the server.
        assertTrue(runBlocking { ana.api.notifications(null) }.items.single().read)
        rule.onNodeWithText("Raj sent you a friend request").performClick()
        // Comparing the whole list means the tap on a friend request produced exactly one route,
        // Route.Friends.
        assertEquals(listOf<Route>(Route.Friends), opened)
    }

    @Test
    fun aFriendsReactionAndCommentOnMyPostAreNotifiedAndOpenThePost() {
        val ana = Backend.member("Ana")
        val raj = Backend.member("Raj", "MALE").also { Backend.befriend(ana, it) }
        val post = ana.textPost("Lunch")
        // A reaction and a comment from a friend give two notifications on the same post id.
        runBlocking { raj.api.react(post, "LOVE"); raj.api.comment(post, "Yum") }
        val opened = mutableListOf<Route>()
        rule.setContent { NotificationsTab(ana) { opened += it } }
        rule.waitForText("Raj reacted to your post", substring = true)
        rule.onNodeWithText("Raj commented on your post").performClick()
        // Only the comment row was tapped, and it opens the post by the id that textPost returned.
        assertEquals(listOf<Route>(Route.PostView(post)), opened)
    }
}
