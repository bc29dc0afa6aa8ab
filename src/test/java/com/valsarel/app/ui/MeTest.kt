/*
 * Tests a member's own-profile screens, including name, pause and resume, and closing a profile
 * while a friend's lists still load. It also tests turning a single profile into a couple one,
 * partner approval of an edit, and requesting, cancelling and joining the couple video check. show
 * composes a host that draws whatever lambda is held in the screen state, so a test can switch
 * screens by assigning screen, as myPartnerApprovesAChange does. Outcomes are checked on screen
 * and also read back through the API with the mine extension, which fetches the profile blocking.
 * Some screens report going back through the back flag, which waitFor polls.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.valsarel.app.createMainThreadComposeRule
import androidx.test.core.app.ApplicationProvider
import com.valsarel.app.AppViewModel
import com.valsarel.app.Backend
import com.valsarel.app.FreshChoreographerRule
import com.valsarel.app.data.Stage
import com.valsarel.app.live.LiveViewer
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.webrtc.VideoTrack

/** My own profile's screens: edit, desires, couple and safety, the couple video check. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class MeTest {
    /**
     * Order -1 makes this rule wrap the compose rule.
     */
    @get:Rule(order = -1) val fresh = FreshChoreographerRule()
    @get:Rule val rule = createMainThreadComposeRule()

    /**
     * Set by a screen's back callback and polled by waitFor; it is a plain field, so setting it
     * does not cause a recomposition.
     */
    private var back = false
    /**
     * Held in snapshot state, so a new lambda assigned here recomposes the host that show set up.
     */
    private var screen by mutableStateOf<@Composable () -> Unit>({})

    private fun show(content: @Composable () -> Unit) {
        screen = content
        // The composed content only calls the current screen, so later screens go through the
        // screen field.
        rule.setContent { screen() }
    }

    /**
     * A blocking fetch of this view model's own profile from the server.
     */
    private val AppViewModel.mine get() = runBlocking { api.myProfile() }

    /** Replaces the text of the field labelled [label]. */
    private fun type(label: String, text: String) {
        // The field is found by its label text. Clearing it before typing replaces its text rather
        // than adding to it.
        rule.onNode(hasSetTextAction() and hasText(label)).performTextClearance()
        rule.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
    }

    @Test
    fun editMyProfileAndSaveButATakenHandleIsRefused() {
        val me = Backend.member("Valeska")
        // The handle of another member, which the server must refuse for Valeska.
        val taken = Backend.member("Wolfram").mine.profile!!.handle
        // From my profile page, as the app opens the editor.
        val page = Route.Profile(me.mine.profile!!.handle)
        // MainShell opens on Valeska's profile page, as the app does before the editor.
        show { MainShell(me, push = page) }
        rule.tap("Edit profile")
        rule.waitFor { rule.shows("Handle") }
        type("Handle", taken)
        // Save may lie below the visible area, so the test scrolls to it first.
        rule.onNodeWithText("Save").performScrollTo().performClick()
        rule.waitFor { me.toast == "That handle is taken. Please pick another." }
        // After the refusal, the editor is still shown.
        assertTrue(rule.shows("Handle"))

        // The last five digits of nanoTime at most; for example, 1234567 gives "valeska_34567".
        val handle = "valeska_${System.nanoTime() % 100000}"
        type("Handle", handle)
        type("About you", "Loves long walks")
        // The "Experienced" choice is saved as EXPERIENCED, as the final assertion checks.
        rule.onNodeWithText("Experienced").performScrollTo().performClick()
        rule.onNodeWithText("Save").performScrollTo().performClick()
        // Back on my profile page, under its new handle.
        rule.waitFor { rule.shows("@$handle") }
        val saved = me.mine.profile!!
        // Compares the bio and the experience together as one pair.
        assertEquals("Loves long walks" to "EXPERIENCED", saved.bio to saved.experience)
    }

    @Test
    fun setMyName() {
        val me = Backend.member("Xenia")
        show { MeScreen(me, {}) {} }
        rule.waitFor { rule.shows("Save my name") }
        type("The name your profile shows for you", "Yolande")
        rule.onNodeWithText("Save my name").performScrollTo().performClick()
        rule.waitFor { me.me?.name == "Yolande" }
        // The toast confirms the name that the profile now shows.
        assertEquals("Your profile shows: Yolande", me.toast)
    }

    @Test
    fun pickDesiresAndLimits() {
        val me = Backend.member("Zuzana")
        show { DesiresScreen(me) { back = true } }
        rule.waitFor { rule.shows("Parties") }
        // Parties, tapped once, ends up in myDesires.
        rule.onNodeWithText("Parties").performClick()
        rule.onNodeWithText("Travel together").performClick()
        // Travel together, tapped a second time, ends up in myLimits as TRAVEL, as the assertion
        // below checks.
        rule.onNodeWithText("Travel together").performClick()
        rule.onNodeWithText("Save").performClick()
        // Save is done once the screen calls back.
        rule.waitFor { back }
        val saved = me.mine
        assertEquals(listOf("PARTIES") to listOf("TRAVEL"), saved.myDesires to saved.myLimits)
    }

    @Test
    fun pauseAndResumeMyProfile() {
        val me = Backend.member("Agathe")
        show { MeScreen(me, {}) {} }
        rule.waitFor { rule.shows("⏸  Pause profile now") }
        rule.onNodeWithText("⏸  Pause profile now").performClick()
        rule.waitFor { rule.shows("▶  Resume my profile") }
        // The server status follows each tap: PAUSED here and ACTIVE after resuming.
        assertEquals("PAUSED", me.mine.profile!!.status)
        rule.onNodeWithText("▶  Resume my profile").performClick()
        rule.waitFor { rule.shows("⏸  Pause profile now") }
        assertEquals("ACTIVE", me.mine.profile!!.status)
    }

    @Test
    fun makeMySingleProfileACoupleProfile() {
        val me = Backend.member("Benedikta")
        show { MeScreen(me, {}) {} }
        rule.waitFor { rule.shows("Make a couple profile") }
        rule.onNodeWithText("Make a couple profile").performScrollTo().performClick()
        type("Partner's first name", "Cornelius")
        rule.onNodeWithText("Male").performClick()
        type("Partner's age", "33")
        rule.onNodeWithText("Make couple profile").performClick()
        // Making the couple profile moves the view model on to inviting the partner.
        rule.waitFor { me.stage == Stage.INVITE_PARTNER }
        assertEquals("COUPLE", me.me!!.profileKind)
    }

    @Test
    fun closeMyProfileAndMyFriendsListsStillLoad() {
        val me = Backend.member("Konstanze")
        val friend = Backend.member("Leopold")
        Backend.befriend(me, friend)
        val friendId = friend.me!!.profileId!!
        // Gives the closing member a chat message, a group, an event published two days ahead, and
        // a meet invite to the friend, so each list below has something to keep.
        runBlocking {
            me.api.sendMessage(me.api.openChat(friendId).id, "Farewell")
            me.api.createGroup("Konstanze's circle", "", "Pune", "MIXED", false)
            // An ISO-8601 instant two days from now, used for both the event and the invite.
            val start = Instant.now().plus(Duration.ofDays(2)).toString()
            me.api.publishEvent(me.api.createEvent(buildJsonObject { put("title", "Farewell party"); put("city", "Pune"); put("startsAt", start) }).id)
            me.api.sendMeetInvite(friendId, start, "Cafe", "", "")
        }
        show { MeScreen(me, {}) {} }
        rule.tap("Close my profile")
        // "Leave" confirms the close.
        rule.tap("Leave")
        // Closing sends the member back to choosing a profile.
        rule.waitFor { me.stage == Stage.CHOOSE_PROFILE }
        // Their friend's lists still load, naming the closed profile where it took part, and count it no more as a friend.
        runBlocking {
            with(friend.api) {
                // The friendship is gone on the friend's side.
                assertTrue(friends().friends.isEmpty())
                // The friend's own profile counts no friends.
                assertEquals(0, profile(myProfile().profile!!.handle).counts.friends)
                assertEquals("Farewell", conversations().single().lastMessage!!.text)
                assertTrue(groups().any { it.name == "Konstanze's circle" })
                assertTrue(eventExplore().recent.any { it.title == "Farewell party" })
                assertEquals(1, eventList(q = "Farewell party").items.size)
                assertEquals(1, meetInvites().incoming.size)
            }
        }
    }

    @Test
    fun myPartnerApprovesAChange() {
        val (first, second) = Backend.couple("Dorothea", "Emmerich")
        show { EditProfileScreen(first, { back = true }) }
        rule.waitFor { rule.shows("About you") }
        type("About you", "We love dancing")
        rule.onNodeWithText("Save").performScrollTo().performClick()
        rule.waitFor { back }
        assertEquals("Sent to your partner: it changes once they approve.", first.toast)
        // Until the partner approves, the server keeps the old bio, which is null here.
        assertEquals(null, first.mine.profile!!.bio)

        // Switches the shown screen to the partner's MeScreen without calling setContent again.
        screen = { MeScreen(second, {}) {} }
        rule.waitFor { rule.shows("Your partner asks to change") }
        rule.onNodeWithText("Approve").performScrollTo().performClick()
        rule.waitFor { !rule.shows("Your partner asks to change") }
        // Once approved, the change appears on the first partner's profile.
        assertEquals("We love dancing", first.mine.profile!!.bio)
    }

    @Test
    fun requestAndCancelACoupleVideoCheck() {
        val (first, _) = Backend.couple("Fenna", "Gregor")
        show { VerifyCallScreen(first) {} }
        rule.waitFor { rule.shows("Request a video check") }
        type("When suits you (e.g. Saturday evening)", "Sunday noon")
        rule.onNodeWithText("Request a video check").performClick()
        rule.waitFor { rule.shows("You asked for: Sunday noon") }
        // Each step is also read back from the server: REQUESTED here, then CANCELLED after the
        // cancel.
        assertEquals("REQUESTED", runBlocking { first.api.coupleCheck() }.request!!.status)
        rule.onNodeWithText("Cancel the request").performClick()
        rule.waitFor { rule.shows("Request a video check") }
        assertEquals("CANCELLED", runBlocking { first.api.coupleCheck() }.request!!.status)
    }

    @Test
    fun joinTheVideoCheckOnceOurTeamStartsIt() {
        // This class has no @Before, so the camera that joining the check needs is set up here.
        frontCamera()
        val (first, _) = Backend.couple("Helga", "Ingo")
        // The request is made through the API, so the screen opens on an existing request.
        runBlocking { first.api.requestCoupleCheck("Now") }
        show { VerifyCallScreen(first) {} }
        rule.waitFor { rule.shows("You asked for: Now") }
        val staff = Backend.staff()
        // Staff start the check for this request and get back the WHEP URL and ICE servers to
        // watch it.
        val watch = runBlocking { staff.api.adminStartCheck(first.api.coupleCheck().request!!.id) }
        rule.tap("Join the video check")
        rule.waitFor { rule.shows("📹 You are on camera with our team.") }
        // Staff see the camera that the couple publishes.
        var seen: VideoTrack? = null
        // The first callback stores the video track it receives, and waitFor polls for that track.
        val viewer = LiveViewer(ApplicationProvider.getApplicationContext(), staff.calls.egl, staff.api.http, { seen = it }, {})
        runBlocking { viewer.connect(watch.whepUrl, watch.iceServers) }
        rule.waitFor { seen != null }
        // Stops the viewer that this test created.
        viewer.stop()
    }
}
