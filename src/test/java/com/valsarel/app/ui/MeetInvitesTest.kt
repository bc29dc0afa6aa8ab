/*
 * Tests both sides of a meet invitation on MeetInvitesScreen. invited makes two befriended
 * members, where Asha invites Bela to coffee one day ahead. Then either Bela accepts and Asha's
 * outgoing list must show ACCEPTED, or Asha cancels and Bela's incoming list must show CANCELLED.
 */
package com.valsarel.app.ui

import com.valsarel.app.createMainThreadComposeRule
import com.valsarel.app.AppViewModel
import com.valsarel.app.Backend
import com.valsarel.app.FreshChoreographerRule
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeetInvitesTest {
    /**
     * Order -1 makes this rule wrap the compose rule.
     */
    @get:Rule(order = -1) val fresh = FreshChoreographerRule()
    @get:Rule val rule = createMainThreadComposeRule()

    /** Two friends, the first of whom has invited the second to meet for coffee. */
    private fun invited(): Pair<AppViewModel, AppViewModel> {
        val asha = Backend.member("Asha")
        val bela = Backend.member("Bela")
        Backend.befriend(asha, bela)
        // The meeting time is an ISO-8601 instant one day from now.
        runBlocking { asha.api.sendMeetInvite(bela.me!!.profileId!!, Instant.now().plus(Duration.ofDays(1)).toString(), "Blue Tokai", "Pune", "Coffee?") }
        return asha to bela
    }

    @Test
    fun theInvitedFriendAccepts() {
        val (asha, bela) = invited()
        rule.setContent { MeetInvitesScreen(bela, {}, {}) }
        rule.tap("Accept")
        rule.waitForText("Accepted")
        // single() also requires Asha to have exactly one outgoing invite.
        assertEquals("ACCEPTED", runBlocking { asha.api.meetInvites().outgoing.single().status })
    }

    @Test
    fun theSenderCancelsTheInvitation() {
        val (asha, bela) = invited()
        rule.setContent { MeetInvitesScreen(asha, {}, {}) }
        rule.tap("Cancel invitation")
        // This is checked through Bela's API, so the cancellation must have reached the server,
        // not only Asha's screen.
        rule.waitForServer { bela.api.meetInvites().incoming.single().status == "CANCELLED" }
        rule.waitForText("Cancelled")
    }
}
