/*
 * Tests the menu tab. For a staff account, the profile header and each row must report their
 * routes in the order they are tapped. A member must see no Moderation row, and the server must
 * refuse that member's media review request with 403.
 */
package com.valsarel.app.ui

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.valsarel.app.createMainThreadComposeRule
import com.valsarel.app.Backend
import com.valsarel.app.FreshChoreographerRule
import com.valsarel.app.data.ApiException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    /**
     * Order -1 makes this rule wrap the compose rule.
     */
    @get:Rule(order = -1) val fresh = FreshChoreographerRule()
    @get:Rule val rule = createMainThreadComposeRule()

    @Test
    fun eachRowOpensItsRoute() {
        // A staff account, so the Moderation row is present.
        val vm = Backend.staff()
        val opened = mutableListOf<Route>()
        rule.setContent { MenuTab(vm) { opened += it } }
        rule.waitForText("see your profile", substring = true)
        // The profile header is tapped first, so its route heads the list that is checked.
        rule.onNodeWithText("see your profile", substring = true).performClick()
        val rows = listOf(
            "Friends" to Route.Friends, "Groups" to Route.Groups, "Events" to Route.Events, "Organizer" to Route.EventOrganizer,
            "Meet invites" to Route.MeetInvites, "My posts" to Route.MyPosts, "Desires" to Route.Desires,
            "Couple & safety" to Route.CoupleAndSafety, "18+ verification" to Route.Verify18, "Couple video check" to Route.VerifyCall,
            "Premium" to Route.Premium, "Settings" to Route.Settings, "Moderation" to Route.Moderation,
        )
        // Taps the rows in list order, and each tap adds one route to opened.
        rows.forEach { rule.tap(it.first) }
        // The list must match exactly: the profile route first, then each row's route in the same
        // order. A row that opens the wrong route, or none, fails the test.
        assertEquals(listOf(Route.Profile(vm.cache.myProfile!!.handle)) + rows.map { it.second }, opened)
    }

    @Test
    fun aMemberSeesNoModerationRow() {
        val vm = Backend.member("Lina")
        rule.setContent { MenuTab(vm) {} }
        rule.waitForText("see your profile", substring = true)
        rule.onNodeWithText("Settings").assertExists()
        rule.onNodeWithText("Moderation").assertDoesNotExist()
        // Nor does the server let a member in.
        assertEquals(403, assertThrows(ApiException::class.java) { runBlocking { vm.api.reviewMedia() } }.code)
    }
}
