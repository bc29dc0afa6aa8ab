/*
 * Covers group screens and group chat against the backend. Helpers create groups through the API,
 * and `joined` has a second member join or request to join one. Tests compose a single screen, or
 * switch between screens with state, and act through the UI. Each checks the result by polling the
 * server, reading a toast or watching a callback flag. The live chat test stops the compose clock
 * to step frames by hand while messages arrive during a scroll.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.valsarel.app.createMainThreadComposeRule
import com.valsarel.app.AppViewModel
import com.valsarel.app.Backend
import com.valsarel.app.FreshChoreographerRule
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xlarge-port")
class GroupsTest {
    @get:Rule(order = -1) val fresh = FreshChoreographerRule()
    @get:Rule val rule = createMainThreadComposeRule()

    /**
     * The last argument to `createGroup` decides whether joining needs approval. It defaults to
     * on.
     */
    private fun group(owner: AppViewModel, name: String, approval: Boolean = true) =
        runBlocking { owner.api.createGroup(name, "", "Pune", "MIXED", approval).id }

    private fun profileId(vm: AppViewModel) = vm.me!!.profileId!!

    /** Asha's group [name], which Bela has joined, or with [approval] asked to join. */
    private fun joined(name: String, approval: Boolean = false): Triple<AppViewModel, AppViewModel, String> {
        val asha = Backend.member("Asha")
        val bela = Backend.member("Bela")
        val id = group(asha, name, approval)
        runBlocking { bela.api.joinGroup(id) }
        return Triple(asha, bela, id)
    }

    @Test
    fun aMemberCreatesAGroup() {
        val asha = Backend.member("Asha")
        var created: String? = null
        rule.setContent { CreateGroupScreen(asha, {}) { created = it } }
        rule.onNodeWithText("Group name").performTextInput("Pune weekenders")
        rule.onNodeWithText("City").performTextInput("Pune")
        // The Singles only choice is stored as audience SINGLES.
        rule.tap("Singles only")
        rule.tap("Create group")
        rule.waitFor { created != null }
        val g = runBlocking { asha.api.group(created!!) }
        assertEquals("Pune weekenders" to "SINGLES", g.name to g.audience)
        assertTrue(g.mine)
    }

    @Test
    fun anotherMemberFindsTheGroupAndAsksToJoin() {
        val name = "Chai circle ${System.nanoTime()}"
        val id = group(Backend.member("Asha"), name)
        val bela = Backend.member("Bela")
        rule.setContent { GroupsScreen(bela, {}, {}) }
        // More than one node reads "Find groups", so the first one is clicked.
        rule.onAllNodesWithText("Find groups").onFirst().performClick()
        rule.waitForText(name)
        // Every listed group has its own Ask to join button, so the match is limited to the row
        // holding this group's unique name.
        rule.onNode(hasText("Ask to join") and hasAnyAncestor(hasText(name))).performClick()
        rule.waitForText("Request sent")
        // The helper's default approval makes the join a request, not a membership.
        assertEquals("REQUESTED", runBlocking { bela.api.group(id).myStatus })
    }

    @Test
    fun theOwnerApprovesARequest() {
        val (asha, bela, id) = joined("Book club", approval = true)
        rule.setContent { GroupInfoScreen(asha, id, {}, {}) }
        // The label counts the pending requests, one here.
        rule.tap("Join requests (1)")
        rule.tap("Accept")
        rule.waitForServer { bela.api.group(id).myStatus == "MEMBER" }
        rule.waitForText("Bela")
    }

    @Test
    fun aMessageReachesTheOtherMemberLive() {
        val (asha, bela, id) = joined("Runners")
        // Enough earlier messages that the list scrolls a long way to a new one.
        runBlocking { repeat(30) { bela.api.sendGroupMessage(id, "Earlier $it") } }
        rule.setContent { GroupChatScreen(asha, id, {}, {}) }
        rule.waitForText("Runners")
        rule.onNodeWithText("Message").performTextInput("Run at six?")
        rule.onNodeWithContentDescription("Send").performClick()
        rule.waitForServer { bela.api.groupMessages(id).items.any { it.text == "Run at six?" } }

        // I read from the top, the clock stands, and Bela's message starts scrolling the list down;
        // my own message's scroll cuts that one short, and later messages still reach the screen.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        // From here, frames only advance when the test asks, so the scroll triggered by the
        // arrival can be caught midway.
        rule.mainClock.autoAdvance = false
        runBlocking { bela.api.sendGroupMessage(id, "Count me in") }
        // Each poll steps one frame, and the wait ends once the top message has scrolled off.
        rule.waitFor { rule.mainClock.advanceTimeByFrame(); !rule.shows("Earlier 0") }
        rule.onNodeWithText("Message").performTextInput("On my way")
        rule.mainClock.advanceTimeByFrame()
        // Sending now starts a second scroll while the first is still running.
        rule.onNodeWithContentDescription("Send").performClick()
        rule.waitForServer { bela.api.groupMessages(id).items.any { it.text == "On my way" } }
        // The sent text must show as a message node, which the filter tells apart from the input
        // field because the field has a set-text action.
        rule.waitFor { rule.mainClock.advanceTimeByFrame(); rule.onAllNodes(hasText("On my way") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.mainClock.autoAdvance = true
        runBlocking { bela.api.sendGroupMessage(id, "See you there") }
        // With the clock running again, a later message must still reach the screen after the
        // interrupted scrolls.
        rule.waitForText("See you there")
    }

    @Test
    fun theOwnerDeletesAMembersMessage() {
        val (asha, bela, id) = joined("Cyclists")
        runBlocking { bela.api.sendGroupMessage(id, "Buy my bike") }
        rule.setContent { GroupChatScreen(asha, id, {}, {}) }
        rule.waitForText("Buy my bike")
        // The owner's rights come with the group's details, which may load after its messages.
        rule.waitFor { rule.onNodeWithText("Buy my bike").performTouchInput { longClick() }; rule.shows("Delete this message?") }
        rule.tap("Delete")
        rule.waitForText("Message deleted")
        // The message stays on the server as a single item marked deleted.
        assertTrue(runBlocking { bela.api.groupMessages(id).items.single().deleted })
    }

    @Test
    fun aFriendIsInvitedAndAccepts() {
        val asha = Backend.member("Asha")
        val bela = Backend.member("Bela")
        Backend.befriend(asha, bela)
        val id = group(asha, "Film nights")
        var screen by mutableStateOf(0)
        // State 0 shows the owner inviting. State 1 shows the invited friend's group list, where
        // the invitation can be accepted.
        rule.setContent { if (screen == 0) GroupInfoScreen(asha, id, {}, {}) else GroupsScreen(bela, {}, {}) }
        rule.tap("Invite friends")
        // The friendship made above gives the invite list someone to invite.
        rule.tap("Invite")
        rule.waitForText("Invited ✓")

        screen = 1
        rule.waitForText("Film nights")
        // Accept is the invitation's action on the friend's group list.
        rule.tap("Accept")
        rule.waitFor { bela.toast != null }
        assertTrue(runBlocking { asha.api.group(id).members.any { it.profile.id == profileId(bela) } })
        assertEquals("You joined Film nights", bela.toast)
    }

    @Test
    fun aMemberLeaves() {
        val (_, bela, id) = joined("Hikers")
        var left = false
        rule.setContent { GroupInfoScreen(bela, id, {}, { left = true }) }
        rule.tap("Leave group")
        rule.tap("Leave")
        rule.waitFor { left }
        assertEquals(null, runBlocking { bela.api.group(id).myStatus })
    }

    @Test
    fun anEventsChatIsLeftClosedAndInvitedToWithTheEventOnly() {
        val asha = Backend.member("Asha")
        val bela = Backend.member("Bela")
        // A third member is befriended only so that the invite list has someone in it.
        Backend.befriend(asha, Backend.member("Cleo"))
        val chat = runBlocking {
            val start = Instant.now().plus(Duration.ofDays(2)).toString()
            // The event chat is created from an event the guest has been approved for.
            val id = asha.api.createEvent(buildJsonObject { put("title", "Boat party"); put("city", "Pune"); put("startsAt", start); put("allowSingleWomen", true) }).id
            asha.api.publishEvent(id)
            bela.api.requestEvent(id, "")
            asha.api.decideParticipant(id, profileId(bela), "APPROVE")
            asha.api.openEventChat(id)
        }
        val why = "This is the event's chat: it ends with the event."
        var host by mutableStateOf(false)
        rule.setContent { if (host) GroupInfoScreen(asha, chat, {}, {}) else GroupInfoScreen(bela, chat, {}, {}) }
        rule.tap("Leave group")
        rule.tap("Leave")
        // A member cannot leave an event's chat, and is told why in a toast.
        rule.waitFor { bela.toast == why }
        host = true
        rule.tap("Close group")
        rule.tap("Yes, close it")
        // The host cannot close the event's chat either.
        rule.waitFor { asha.toast == why }
        // The toast is cleared so that the next wait cannot pass on the earlier message.
        asha.toast = null
        rule.tap("Invite friends")
        rule.tap("Invite")
        rule.waitFor { asha.toast == why }
        // The host and the guest remain, and no one else was added by the refused invite.
        assertEquals(2, runBlocking { bela.api.group(chat) }.memberCount)
    }

    @Test
    fun theOwnerClosesTheGroup() {
        val asha = Backend.member("Asha")
        // The unique name keeps other runs' groups from getting in the way.
        val name = "Closing soon ${System.nanoTime()}"
        val id = group(asha, name)
        var closed = false
        rule.setContent { GroupInfoScreen(asha, id, {}, { closed = true }) }
        rule.tap("Close group")
        rule.tap("Yes, close it")
        rule.waitFor { closed }
        // A closed group no longer appears in the owner's group list.
        assertTrue(runBlocking { asha.api.groups().none { it.id == id } })
    }
}
