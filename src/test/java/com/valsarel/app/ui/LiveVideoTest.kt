/*
 * Runs the live-video flow under Robolectric against the test backend, with two accounts per test.
 * In the first test, one user goes live from GoLiveScreen while a second account joins, comments
 * and reacts through the API, and the host's screen is checked for each. In the second test, a
 * host publishes through LivePublisher, and the user finds the stream in HomeFeed, opens
 * LiveWatchScreen and comments and sends a heart there. Before each test, frontCamera grants
 * camera and microphone permissions and registers one front camera. The connected helper waits
 * until both live sockets report connected, and hears subscribes to an event before the action
 * that should cause it.
 */
package com.valsarel.app.ui

import android.Manifest
import android.app.Application
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.valsarel.app.createMainThreadComposeRule
import com.valsarel.app.AppViewModel
import com.valsarel.app.Backend
import com.valsarel.app.FreshChoreographerRule
import com.valsarel.app.data.LiveEvent
import com.valsarel.app.live.LivePublisher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics

/** A phone with a front camera, which the app may use with the microphone. */
fun frontCamera() {
    val app = ApplicationProvider.getApplicationContext<Application>()
    // Granted on the shadow application, so permission checks in the code under test see both as
    // held.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    val front = ShadowCameraCharacteristics.newCameraCharacteristics()
    // The characteristics are built through the shadow, with LENS_FACING set to front, so a lookup
    // for a front-facing lens finds this camera.
    shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
    // Registered under id "0" on the shadow CameraManager.
    shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", front)
}

/**
 * The h2000dp qualifier gives a 2000dp-tall display, so more of each tall screen is laid out
 * without scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class LiveVideoTest {
    /**
     * Order -1 puts this rule outside the compose rule below, which has the default order, so it
     * starts before that rule and finishes after it.
     */
    @get:Rule(order = -1) val fresh = FreshChoreographerRule()
    @get:Rule val rule = createMainThreadComposeRule()
    /**
     * The context that the second test hands to LivePublisher.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun camera() = frontCamera()

    /** Two friends, each with a live socket open. */
    private fun connected(a: String, b: String) = friends(a, b).also { (x, y) -> Backend.await { x.live.connected.value && y.live.connected.value } }

    /** The next live event of [type] that [vm]'s socket gets; listening starts now. */
    private fun hears(vm: AppViewModel, type: String): Deferred<LiveEvent> =
        CoroutineScope(Dispatchers.IO).async(start = CoroutineStart.UNDISPATCHED) { vm.live.events.first { it.type == type } }

    /**
     * Lena hosts from GoLiveScreen while Kai acts only through the API, and the test checks each
     * step on Lena's screen.
     */
    @Test
    fun goLiveGetACommentAndAHeartSeeTheViewersThenEnd() {
        val (me, viewer) = connected("Lena", "Kai")
        // This is snapshot state, so when GoLiveScreen's close callback sets it, the content
        // recomposes into Kai's NotificationsTab.
        var closed by mutableStateOf(false)
        rule.setContent { if (closed) NotificationsTab(viewer) {} else GoLiveScreen(me) { closed = true } }
        // The test taps Go Live only once a node with that text exists and is enabled.
        rule.waitFor { rule.onAllNodes(hasText("Go Live") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // onNode requires exactly one text field, which here is the title field.
        rule.onNode(hasSetTextAction()).performTextInput("Cooking pasta")
        rule.onNodeWithText("Go Live").performClick()
        rule.waitFor { rule.shows("End live") }

        // single() fails unless Kai's list holds exactly one stream, so the title check below is
        // on that stream.
        val live = runBlocking { viewer.api.liveList() }.single()
        assertEquals("Cooking pasta", live.title)
        runBlocking { viewer.api.liveJoin(live.id) }
        // After Kai joins, the host screen must show a viewer count of 1.
        rule.waitFor { rule.shows("1") }
        runBlocking { viewer.api.liveComment(live.id, "Looks tasty") }
        rule.waitFor { rule.shows("Looks tasty") }
        runBlocking { viewer.api.liveReact(live.id) }
        // The reaction sent through the API must appear on the host screen as its glyph.
        rule.waitFor { rule.shows("\u2764\ufe0f") }

        // Listening starts before End live is tapped, and the UNDISPATCHED start collects at once,
        // so the live_ended event cannot arrive unheard.
        val ended = hears(viewer, "live_ended")
        rule.onNodeWithText("End live").performClick()
        // Both must happen: the screen's close callback, and Kai's socket hearing live_ended.
        rule.waitFor { closed && ended.isCompleted }
        // Kai heard of it as Lena went live.
        rule.waitForText("Lena is live")
    }

    /**
     * Here Omid hosts through LivePublisher, and Hana finds and watches the stream through the UI.
     */
    @Test
    fun seeWhoIsLiveWatchCommentAndSendAHeart() {
        val (me, host) = connected("Hana", "Omid")
        // startLive returns the stream id and the WHIP URL and ICE servers that the publisher
        // needs.
        val started = runBlocking { host.api.startLive("Morning yoga") }
        val publisher = LivePublisher(app, host.calls.egl, host.api.http, { "LIGHT" }, onProtect = { _, _ -> }, onState = {})
        // With pixelate false, the frames go out as the camera captures them.
        publisher.startCamera(pixelate = false)
        // Publishes to the stream's WHIP URL, so Hana has video to receive.
        runBlocking { publisher.goLive(started.whipUrl, started.iceServers) }
        var route by mutableStateOf<Route?>(null)
        // A null route, or any route other than LiveWatch, keeps HomeFeed on screen, and a tap on
        // a live card sets the route.
        rule.setContent { (route as? Route.LiveWatch)?.let { LiveWatchScreen(me, it.liveId, {}) {} } ?: HomeFeed(me) { route = it } }

        rule.waitFor { rule.shows("Live now") && rule.shows("LIVE") }
        rule.onNodeWithText("LIVE").performClick()
        // The route is compared by value, so it must carry the id that startLive returned.
        assertEquals(Route.LiveWatch(started.id), route)
        // The host's video comes through (no spinner, no error), with the one viewer counted.
        rule.waitFor { rule.shows("Morning yoga") && rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
        // Hana is the one viewer counted.
        rule.waitFor { rule.shows("1") }
        // The substring match catches any error text that contains this phrase.
        assertFalse(rule.shows("Could not connect", substring = true))

        // The host listens before the comment is sent, for the same reason as with hears above.
        val comment = hears(host, "live_comment")
        rule.onNode(hasSetTextAction()).performTextInput("Namaste")
        rule.onNodeWithContentDescription("Send comment").performClick()
        rule.waitFor { rule.shows("Namaste") && comment.isCompleted }
        // Reads the text of the comment out of the event body, under comment then text.
        assertEquals("Namaste", runBlocking { comment.await() }.body["comment"]!!.jsonObject["text"]!!.jsonPrimitive.content)
        // A fresh listener for the reaction event.
        val heart = hears(host, "live_reaction")
        rule.onNodeWithContentDescription("Send a heart").performClick()
        rule.waitFor { heart.isCompleted }
        // Stops the publisher that this test started.
        publisher.stop()
    }
}
