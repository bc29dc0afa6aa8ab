/*
 * Tests the profile page, both another member's and one's own. Each test creates members through
 * Backend and arranges friendships, posts, settings or verification through their API clients,
 * then composes ProfilePage with page or directly. Navigation requests from the page go into
 * routes, and its back callback sets back. Most tests check both the rendered text and what the
 * server then reports, so a change on either side is caught. The h2000dp qualifier gives a tall
 * screen, so more of the page lays out without scrolling.
 */
package com.valsarel.app.ui

import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.valsarel.app.createMainThreadComposeRule
import com.valsarel.app.AppViewModel
import com.valsarel.app.Backend
import com.valsarel.app.FreshChoreographerRule
import com.valsarel.app.data.Presence
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A profile page, someone else's and my own. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class ProfileTest {
    @get:Rule(order = -1) val fresh = FreshChoreographerRule()
    @get:Rule val rule = createMainThreadComposeRule()

    /**
     * Collects each route the page asks to open.
     */
    private val routes = mutableListOf<Route>()
    /**
     * Set once the page calls its back callback, which blockAProfile waits for.
     */
    private var back = false

    /**
     * Asks the server each time it is read; profile!! fails if the account has no profile.
     */
    private val AppViewModel.handle get() = runBlocking { api.myProfile() }.profile!!.handle

    /** [me] on [them]'s page, once it has loaded. */
    private fun page(me: AppViewModel, them: AppViewModel) {
        rule.setContent { ProfilePage(me, them.handle, { routes += it }) { back = true } }
        // The Posts tab label shows only once the page has loaded, so tests can click tabs right
        // after.
        rule.waitFor { rule.shows("Posts") }
    }

    /**
     * Opens the overflow menu and clicks an item by its text; onNodeWithText fails if that text
     * matches more than one node.
     */
    private fun more(item: String) {
        rule.onNodeWithContentDescription("More").performClick()
        rule.onNodeWithText(item).performClick()
    }

    @Test
    fun openAProfileAndEachOfItsTabs() {
        val me = Backend.member("Kalinda")
        val them = Backend.member("Leopold", "MALE")
        Backend.befriend(me, them)
        // One text post and one photo post make the "2 posts" in the header, and the single
        // friendship makes "1 friend".
        them.textPost("Leopold's thoughts")
        them.photoPost("Leopold's photo")
        page(me, them)
        rule.waitFor { rule.shows("Leopold's thoughts") && rule.shows("1 friend · 2 posts") }
        rule.onNodeWithText("About").performClick()
        // This line depends on the details Backend.member gives a male member by default.
        rule.waitFor { rule.shows("Details") && rule.shows("Single man · Leopold 30") }
        rule.onNodeWithText("Friends").performClick()
        rule.waitFor { rule.shows("Kalinda") && rule.shows("See all friends") }
        rule.onNodeWithText("Photos").performClick()
        // Leaving Friends shows as the friend's name disappearing, and the photo post keeps the
        // empty-photos text away.
        rule.waitFor { !rule.shows("Kalinda") }
        assertFalse(rule.shows("No photos yet."))
        rule.onNodeWithText("Reels").performClick()
        rule.waitFor { rule.shows("No reels yet.") }
    }

    @Test
    fun aHiddenFriendsListStaysHidden() {
        val me = Backend.member("Lorena")
        val them = Backend.member("Marius")
        Backend.befriend(me, them)
        // The hidden setting holds on the API as well: loading those friends as another member
        // fails.
        runBlocking { them.api.updateProfile(buildJsonObject { put("friendsVisibility", "ONLY_ME") }) }
        page(me, them)
        rule.onNodeWithText("Friends").performClick()
        rule.waitFor { rule.shows("Marius keeps their friends hidden.") }
        assertTrue(runBlocking { runCatching { me.api.profileFriends(them.me!!.profileId!!) } }.isFailure)
    }

    @Test
    fun sendAFriendRequestFromAProfile() {
        val me = Backend.member("Mireille")
        val them = Backend.member("Nikodem")
        page(me, them)
        rule.onNodeWithText("Add friend").performClick()
        rule.waitFor { rule.shows("Requested · Cancel") }
        // The request reaches the other side's incoming list with this member as sender; single()
        // also fails if any other request is pending.
        assertEquals(me.me!!.profileId, runBlocking { them.api.friends() }.incoming.single().fromProfileId)
    }

    @Test
    fun aSingleMansRequestWaitsForTheirOkAndAPausedProfileTakesNone() {
        val me = Backend.member("Sebastian", "MALE")
        val them = Backend.member("Teresa")
        page(me, them)
        rule.onNodeWithText("Add friend").performClick()
        rule.waitFor { me.toast == "This profile takes no friend requests from single men." }
        // Once the profile is paused, a third member is refused when calling the API directly, and
        // the message compared is the server's text.
        runBlocking { them.api.pause() }
        val refused = runCatching { runBlocking { Backend.member("Ursula").api.sendRequest(them.me!!.profileId!!, null) } }
        assertEquals("This profile is paused: nobody can send it a request now.", refused.exceptionOrNull()?.message)
    }

    @Test
    fun aProfileSaysWhenItWasLastActiveUnlessItHidesBeingOnline() {
        val me = Backend.member("Valeska")
        val them = Backend.member("Wendelin", "MALE")
        val handle = them.handle
        // Waits for the live connection and then stops it, so the server records a last-seen time.
        Backend.await { them.live.connected.value }
        them.live.stop()
        // Polls the server until presence carries lastSeenAt, so the page is composed only after
        // the time exists.
        rule.waitForServer { me.api.profile(handle).presence?.lastSeenAt != null }
        page(me, them)
        rule.waitFor { rule.shows("Active just now") }
        runBlocking { them.api.settings(showOnline = false) }
        // With showOnline off, presence comes back equal to a default Presence(), with no
        // last-seen time.
        assertEquals(Presence(), runBlocking { me.api.profile(handle) }.presence)
    }

    @Test
    fun theirDesiresShowToAnAdultVerifiedMemberOnly() {
        // Both members want PARTIES, and only the second also wants TRAVEL, the desire the
        // discover filter uses below.
        val me = Backend.member("Xenia").also { runBlocking { it.api.setDesires(listOf("PARTIES"), emptyList()) } }
        val them = Backend.member("Yannick", "MALE").also { runBlocking { it.api.setDesires(listOf("PARTIES", "TRAVEL"), emptyList()) } }
        val handle = them.handle
        // All 18+ verified members see them (as a new profile shows them); discover's desire filter and what we share follow that.
        val unverified = runBlocking { me.api.profile(handle) }
        // Before verification, the profile carries no desires and no shared ones, and the TRAVEL
        // filter leaves it out.
        assertEquals(null to emptyList<String>(), unverified.desires to unverified.match!!.common)
        assertTrue(runBlocking { me.api.discover(null, "TRAVEL", null) }.items.none { it.handle == handle })
        // Mock verification completes at once; after it, the About tab and discover both include
        // the desires.
        runBlocking { me.api.mockCompleteVerification(me.api.startVerification().verificationId!!) }
        page(me, them)
        rule.onNodeWithText("About").performClick()
        rule.waitFor { rule.shows("You both want") && rule.shows("Desires") }
        assertTrue(runBlocking { me.api.discover(null, "TRAVEL", null) }.items.any { it.handle == handle })
    }

    @Test
    fun unfriend() {
        val me = Backend.member("Odile")
        val them = Backend.member("Pascual")
        Backend.befriend(me, them)
        page(me, them)
        more("Unfriend")
        rule.waitFor { rule.shows("Add friend") }
        // Only this member's side is checked: the list is empty.
        assertTrue(runBlocking { me.api.friends() }.friends.isEmpty())
    }

    @Test
    fun reportAProfile() {
        val me = Backend.member("Quirina")
        page(me, Backend.member("Radomir"))
        more("Report")
        rule.onNodeWithText("Fake profile").performClick()
        rule.onNodeWithText("Send report").performClick()
        rule.waitFor { me.toast == "Thanks – our team will review it" }
    }

    @Test
    fun blockAProfile() {
        val me = Backend.member("Solveig")
        val them = Backend.member("Tiberius")
        Backend.befriend(me, them)
        // A message is sent first, so the test can show that the chat disappears from both sides.
        val chat = runBlocking { them.api.openChat(me.me!!.profileId!!).id.also { them.api.sendMessage(it, "Hej") } }
        page(me, them)
        more("Block")
        // The menu item and the dialog's button share the exact text Block; waiting until one node
        // remains lets onNodeWithText find the button alone.
        rule.waitFor { rule.onAllNodes(hasText("Block")).fetchSemanticsNodes().size == 1 }
        rule.onNodeWithText("Block").performClick()
        rule.waitFor { back }
        assertTrue(runBlocking { runCatching { me.api.profile(them.handle) } }.isFailure)
        assertTrue(runBlocking { runCatching { them.api.profile(me.handle) } }.isFailure)
        // Nor does either keep our chat: it leaves both lists and opens no more.
        assertTrue(runBlocking { me.api.conversations().isEmpty() && them.api.conversations().isEmpty() })
        assertTrue(runBlocking { runCatching { them.api.messages(chat) } }.isFailure)
        // The message sent before the block no longer counts in the unread badge.
        assertEquals(0, runBlocking { me.api.badges() }.messages)
    }

    @Test
    fun changeMyAvatarPixelatedOnThePhoneHideAnAreaOnItAndRemoveIt() {
        val me = Backend.member("Ulrika")
        // Serves the test photo through a stream-only content URI, which Picker hands to the
        // picker the page launches.
        val photo = pickable("me.png", astronaut.readBytes())
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides Picker(listOf(photo))) {
                ProfilePage(me, me.handle, {}) {}
            }
        }
        rule.waitFor { rule.shows("Posts") }
        // More than one node has this description, so one is chosen by position; a layout that
        // reorders them would break this.
        rule.onAllNodesWithContentDescription("Change photo")[1].performClick()
        // Gets up to 60 s, because faces are pixelated on the phone from the full-size photo
        // before SAVE is offered.
        rule.waitFor(60_000) { rule.shows("✓ Faces pixelated") }
        rule.onNodeWithText("SAVE").performClick()
        rule.waitFor { runBlocking { me.api.myProfile() }.profile!!.avatarUrl != null }
        // Kept so the next upload can be detected as a change of URL.
        val saved = runBlocking { me.api.myProfile() }.profile!!.avatarUrl

        // The avatar's menu: hide one more area (the middle of the photo).
        rule.waitFor { rule.onAllNodesWithContentDescription(me.handle).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription(me.handle)[0].performClick()
        rule.onNodeWithText("Hide more areas").performClick()
        // Taps the photo's centre on every poll until DONE is enabled, since one tap could land
        // before the editor can take it.
        rule.waitFor {
            rule.onRoot().performTouchInput { click(center) }
            rule.onAllNodes(hasText("DONE") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithText("DONE").performClick()
        rule.waitFor { runBlocking { me.api.myProfile() }.profile!!.avatarUrl != saved }
        assertNotEquals(null, runBlocking { me.api.myProfile() }.profile!!.avatarUrl)

        rule.waitFor { rule.onAllNodesWithContentDescription(me.handle).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription(me.handle)[0].performClick()
        // Clicked twice: first the menu's Remove, then the confirmation's.
        rule.onNodeWithText("Remove").performClick()
        rule.onNodeWithText("Remove").performClick()
        rule.waitFor { runBlocking { me.api.myProfile() }.profile!!.avatarUrl == null }
    }
}
