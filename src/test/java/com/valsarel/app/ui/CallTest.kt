/*
 * Checks voice and video calls between Asha, shown on screen, and Ravi, driven through his own
 * view model's calls. show composes Asha's ChatScreen with CallScreen laid over it while her
 * calls.ui is set. The tests then move each side through the CallPhase values and check the ended
 * text and the thread entry left behind.
 */
package com.valsarel.app.ui

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.valsarel.app.FreshChoreographerRule
import com.valsarel.app.LiberApplication
import com.valsarel.app.calls.CallPhase
import com.valsarel.app.createMainThreadComposeRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A phone-sized screen: the in-call controls don't fit Robolectric's default 320x470.
@Config(qualifiers = "w360dp-h780dp")
@RunWith(RobolectricTestRunner::class)
class CallTest {
    /**
     * A lower order makes this rule wrap the compose rule.
     */
    @get:Rule(order = -1) val fresh = FreshChoreographerRule()
    // Coroutines that the screen starts resume on the main thread, as on a phone, when their network call returns.
    @get:Rule val rule = createMainThreadComposeRule()
    /**
     * Used both to grant permissions and to read posted notifications.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Runs before each test, so starting or answering a call needs no permission prompt.
     */
    @Before
    fun allowMicAndCamera() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)

    /** Asha's chat with the call overlay over it, as the app shows them. */
    private fun show(p: ChatPair) {
        rule.setContent {
            Box {
                ChatScreen(p.me, p.chat, {}, {})
                // The overlay is composed only while Asha has call UI state.
                p.me.calls.ui?.let { CallScreen(p.me, it) }
            }
        }
        // The screen is not acted on before Ravi's name shows.
        rule.waitForText("Ravi")
    }

    /** Ravi calls Asha, with his own view model. */
    private fun ravisCall(p: ChatPair) = p.other.calls.start(p.chat, "AUDIO", runBlocking { p.other.api.conversation(p.chat) }.profile)

    @Test
    fun anAnsweredVideoCallConnectsMutesAndHangsUp() {
        val p = ChatPair()
        show(p)
        rule.onNodeWithContentDescription("Video call").performClick()
        rule.waitForText("Calling…")
        // Asha's tap must reach Ravi as a ringing call before he can answer.
        rule.waitFor { p.other.calls.ui?.phase == CallPhase.INCOMING }
        p.other.calls.answer()
        // Both sides must be connected before the in-call controls are used.
        rule.waitFor { p.me.calls.ui?.phase == CallPhase.CONNECTED && p.other.calls.ui?.phase == CallPhase.CONNECTED }
        rule.onNodeWithContentDescription("Mute").performClick()
        // After muting, the button's description turns to Unmute.
        rule.seeDescription("Unmute")
        rule.onNodeWithContentDescription("End").performClick()
        rule.waitForText("Call ended")
        // Hanging up on Asha's side must also take Ravi out of CONNECTED.
        rule.waitFor { p.other.calls.ui?.phase != CallPhase.CONNECTED }
        // The thread gets an entry for the video call with a length of 0:00.
        rule.waitForText("Video call · 0:00")
    }

    @Test
    fun anIncomingCallRingsAndIsDeclined() {
        val p = ChatPair()
        show(p)
        ravisCall(p)
        rule.waitForText("Incoming voice call…")
        // single() fails unless exactly one notification was posted, and it must be on the calls
        // channel.
        val ring = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(LiberApplication.CH_CALLS, ring.channelId)
        rule.onNodeWithContentDescription("Decline").performClick()
        // Ravi learns the call was declined.
        rule.waitFor { p.other.calls.ui?.endedText == "Call declined" }
        // Asha's thread records it as declined.
        rule.waitForText("Declined voice call")
    }

    @Test
    fun aMissedCallShowsInTheThread() {
        val p = ChatPair()
        show(p)
        // Asha placed a call earlier; missing Ravi's she is the callee all the same.
        rule.onNodeWithContentDescription("Voice call").performClick()
        rule.waitFor { p.other.calls.ui?.phase == CallPhase.INCOMING }
        rule.onNodeWithContentDescription("End").performClick()
        // Ravi must be free again before he can place his own call.
        rule.waitFor { !p.other.calls.busy }
        ravisCall(p)
        // Ravi's call must reach Asha as incoming while Ravi's side still shows it.
        rule.waitFor { p.me.calls.ui?.phase == CallPhase.INCOMING && p.other.calls.ui != null }
        // Ravi hangs up before Asha answers, so she missed it.
        p.other.calls.hangUp()
        // "Missed call" shows in the overlay, and "Missed voice call" in the thread.
        rule.waitForText("Missed call")
        rule.waitForText("Missed voice call")
    }
}
