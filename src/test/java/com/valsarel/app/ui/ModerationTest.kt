/*
 * Tests ModerationScreen for staff in three cases: checking a post's photos and approving the
 * post, opening moderation from a couple check notification to approve the couple, and watching a
 * couple's check call before approving it. photo draws a 64x48 PNG with alternating white and
 * black columns. tapBy scrolls to a card's text and taps the first matching button that reaches
 * below it. photosWaiting reads the queue's count from its title. Each outcome is read back
 * through the member's or the staff account's API.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.valsarel.app.createMainThreadComposeRule
import androidx.test.core.app.ApplicationProvider
import com.valsarel.app.Backend
import com.valsarel.app.FreshChoreographerRule
import com.valsarel.app.live.LivePublisher
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.net.URL
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModerationTest {
    @get:Rule(order = -1) val fresh = FreshChoreographerRule()
    @get:Rule val rule = createMainThreadComposeRule()

    /** A photo in stripes, so that pixelating it changes it. */
    private fun photo(): ByteArray = ByteArrayOutputStream().also { out ->
        val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        // Even columns are white and odd ones black, so pixels (0,0) and (1,0) differ until the
        // image is pixelated.
        for (x in 0 until 64) for (y in 0 until 48) image.setRGB(x, y, if (x % 2 == 0) 0xFFFFFF else 0x000000)
        ImageIO.write(image, "png", out)
    }.toByteArray()

    /**
     * Taps the first [button] that reaches below [text] (a card's header, a row's line): the one of that card or row.
     * A queue that is still reloading may drop the node on the way; then it looks again.
     */
    private fun tapBy(text: String, button: String) = rule.waitFor {
        // runCatching turns any failed lookup or click into false, so waitFor tries again.
        runCatching {
            // Scrolls the lazy list, the node that can scroll to an index, until the text is
            // composed.
            rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true))
            // The vertical position of the first node that shows the text.
            val top = rule.onAllNodesWithText(text, substring = true)[0].fetchSemanticsNode().positionInRoot.y
            val buttons = rule.onAllNodesWithText(button)
            // Takes the first button whose bottom lies below that text. With a header at y=800, a
            // button at y=300 with a height of 48 ends at 348 and is skipped. If no button
            // qualifies, the index is -1, the lookup throws, and the catch above retries.
            buttons[buttons.fetchSemanticsNodes().indexOfFirst { it.positionInRoot.y + it.size.height > top }].performScrollTo().performClick()
        }.isSuccess
    }

    /** The count in the title of the photos' queue, as the screen shows it. */
    private fun photosWaiting(): Int {
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Photos waiting for a face check", substring = true))
        // Takes the first Text entry of the title node.
        val title = rule.onNodeWithText("Photos waiting for a face check", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].first().text
        // The number between the parentheses, so "(7)" gives 7; a title without a number throws,
        // which fails the test.
        return title.substringAfter('(').substringBefore(')').toInt()
    }

    @Test
    fun staffMarkAPhotosFacesRejectAnotherAndApproveThePost() {
        val zoe = Backend.member("Zoe")
        val caption = "Beach day ${System.nanoTime()}"
        // Posted without the phone's face pixelation, the post goes to staff's queues.
        val postId = runBlocking { zoe.api.createPost(caption, listOf(photo(), photo())) }.postId
        // The last segment of each media URL is its id, and the first two photos are destructured.
        val (first, second) = runBlocking { zoe.api.post(postId) }.media.map { it.url!!.substringAfterLast('/') }
        // The text of the post's card header, used by tapBy to find Zoe's photos.
        val header = "Post · " + runBlocking { zoe.api.myProfile() }.profile!!.handle
        val staff = Backend.staff()
        // Fetches a media id with Zoe's HTTP client and returns the bytes on success, or null
        // otherwise.
        val served = { id: String -> zoe.api.http.newCall(Request.Builder().url(Backend.url + "api/media/$id").build()).execute().use { if (it.isSuccessful) it.body!!.bytes() else null } }
        // The card loads the original as the image loader does, without a token.
        assertArrayEquals(photo(), URL(staff.api.originalUrl(first)).readBytes())
        rule.setContent { ModerationScreen(staff) {} }
        // Other tests' photos wait in the same queue: Zoe's are further down.
        rule.waitFor { photosWaiting() >= 2 }
        // The count at this moment, since other tests' photos share the queue.
        val waiting = photosWaiting()
        // Blurring the first photo under Zoe's header takes one photo off the queue.
        tapBy(header, "Blur whole photo")
        rule.waitFor { photosWaiting() == waiting - 1 }
        // Rejecting the next photo takes a second one off.
        tapBy(header, "Reject (against rules)")
        rule.waitFor { photosWaiting() == waiting - 2 }
        tapBy(caption, "Approve")
        // Polls until the post no longer waits for review.
        rule.waitFor { runBlocking { staff.api.reviewPosts() }.none { it.id == postId } }
        // The checked photo is served pixelated, the rejected one not at all; Zoe hears of both.
        val pixelated = ImageIO.read(served(first)!!.inputStream())
        // Neighbouring pixels that started white and black are now equal.
        assertEquals(pixelated.getRGB(0, 0), pixelated.getRGB(1, 0))
        // The rejected photo is no longer served.
        assertEquals(null, served(second))
        assertEquals(setOf("POST_APPROVED", "PHOTO_REJECTED"), runBlocking { zoe.api.notifications(null) }.items.map { it.type }.toSet())
    }

    @Test
    fun theStaffAlertOpensModerationWhereStaffVerifyTheCouple() {
        val staff = Backend.staff()
        val ravi = Backend.signedIn("ravi.${System.nanoTime()}@example.com")
        val ashaEmail = "asha.${System.nanoTime()}@example.com"
        val time = "Sunday 6 pm, ${System.nanoTime()}"
        // Ravi makes a couple profile that names Asha and invites her by email, and the invite
        // returns a code.
        val code = runBlocking {
            ravi.api.setBasics("Ravi", "MALE", "1990-02-02")
            ravi.api.createProfile(true, buildJsonObject { put("partnerName", "Asha") })
            ravi.api.invitePartner(ashaEmail).devCode!!
        }
        // Asha signs in with the invited email and joins using that code.
        val asha = Backend.signedIn(ashaEmail)
        runBlocking {
            asha.api.setBasics("Asha", "FEMALE", "1992-03-03")
            asha.api.joinCouple(code)
            // The nanoTime in the time makes this request's card unique.
            ravi.api.requestCoupleCheck(time)
        }
        var route by mutableStateOf<Route?>(null)
        // NotificationsTab is shown until its callback sets the route to Moderation.
        rule.setContent { if (route == Route.Moderation) ModerationScreen(staff) {} else NotificationsTab(staff) { route = it } }
        rule.waitForText("Ravi & Asha asked for a couple video check", substring = true)
        // More than one node may show this text, so the test taps the first.
        rule.onAllNodesWithText("Ravi & Asha asked for a couple video check", substring = true)[0].performClick()
        rule.waitForText(time, substring = true)
        // Opens the decision for the card that shows this request's time.
        tapBy(time, "Decide")
        rule.onNodeWithText("Note for the couple").performTextInput("Both seen together")
        rule.onNodeWithText("Approve").performClick()
        val handle = runBlocking { ravi.api.myProfile() }.profile!!.handle
        // Polls until the server marks Ravi's profile as a verified couple.
        rule.waitFor { runBlocking { staff.api.profile(handle) }.verifiedCouple }
        assertEquals("Both seen together", runBlocking { asha.api.notifications(null) }.items.first { it.type == "COUPLE_CHECK_APPROVED" }.data!!.jsonObject["note"]!!.jsonPrimitive.content)
    }

    @Test
    fun staffWatchTheCoupleOnTheirCallThenApprove() {
        // Karel publishes from a camera below, so one is set up here.
        frontCamera()
        val (first, second) = Backend.couple("Jana", "Karel")
        val time = "Monday 8 pm, ${System.nanoTime()}"
        runBlocking { first.api.requestCoupleCheck(time) }
        val staff = Backend.staff()
        rule.setContent { ModerationScreen(staff) {} }
        // tapBy keeps retrying until the request's card has loaded.
        tapBy(time, "Decide")
        rule.onNodeWithText("Watch the couple").performClick()
        // Staff wait in the call until the couple publishes.
        rule.waitForText("Waiting for the couple to join…", substring = true)
        // The couple sees that the team is ready, and joins from a phone.
        val code = runBlocking { second.api.coupleCheck() }.request!!.code!!
        // Joining returns the WHIP URL and ICE servers for Karel's publisher.
        val join = runBlocking { second.api.joinCoupleCheck() }
        val publisher = LivePublisher(ApplicationProvider.getApplicationContext(), second.calls.egl, second.api.http, { "LIGHT" }, onProtect = { _, _ -> }, onState = {})
        publisher.startCamera(pixelate = false)
        runBlocking { publisher.goLive(join.whipUrl, join.iceServers) }
        // The waiting text goes away once the couple's stream is there.
        rule.waitFor { !rule.shows("Waiting for the couple to join…") }
        rule.waitForText("The code they show: $code", substring = true)
        rule.onNodeWithText("Approve").performClick()
        // Polls until the first partner's check shows the couple as verified.
        rule.waitFor { runBlocking { first.api.coupleCheck() }.verifiedCouple }
        // Stops the publisher that this test started.
        publisher.stop()
    }
}
