/*
 * Checks chat rules on the backend itself, with no screen involved. refused runs a call that must
 * fail and returns its ApiException's HTTP status. If the call succeeds, the cast of null fails,
 * so the test fails too. Each test works from a fresh ChatPair, that is, Asha and her friend Ravi
 * with an open chat.
 */
package com.valsarel.app.data

import com.valsarel.app.Backend
import com.valsarel.app.ui.ChatPair
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The HTTP status with which the backend refuses [block]. */
fun refused(block: suspend () -> Unit): Int =
    (runCatching { runBlocking { block() } }.exceptionOrNull() as ApiException).code

/** The rules the chat jobs rest on, as the backend holds them between the two sides. */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    @Test
    fun eachSideMayDoOnlyWhatIsTheirs() = runBlocking {
        val p = ChatPair()
        val mine = p.me.api.sendMessage(p.chat, "hello")
        // Ravi may not delete Asha's message: 403.
        assertEquals(403, refused { p.other.api.deleteMessage(mine.id) })
        // Reporting one's own message is a bad request: 400.
        assertEquals(400, refused { p.me.api.reportMessage(mine.id, "SPAM", null) })
        // The same reaction again takes it back.
        p.other.api.reactToMessage(mine.id, "👍")
        assertTrue(p.other.api.reactToMessage(mine.id, "👍").reactions.isEmpty())
        val photo = p.me.api.sendChatPhoto(p.chat, javaClass.getResourceAsStream("/face.jpg")!!.readBytes(), viewOnce = true)
        // Even the sender may not fetch her own view-once photo: 403.
        assertEquals(403, refused { p.me.api.chatPhoto(photo.id) })
        // A disappear time of 12 is refused with 400, while 24 is taken in ChatScreenTest.
        assertEquals(400, refused { p.me.api.setDisappear(p.chat, 12) })
    }

    @Test
    fun onlyFriendsChatAndABusyPhoneIsNotRung() = runBlocking {
        val p = ChatPair()
        val stranger = Backend.member("Mira")
        // Mira is no friend of Asha's, so she may not open a chat with her: 403.
        assertEquals(403, refused { stranger.api.openChat(p.me.me!!.profileId!!) })
        p.me.api.startCall(p.chat, "AUDIO")
        // While Asha's call is ringing, Ravi cannot start a second one in the chat: 409.
        assertEquals(409, refused { p.other.api.startCall(p.chat, "VIDEO") })
        // Asha's call is still the active one and keeps ringing.
        assertEquals("RINGING", p.other.api.activeCall().call!!.status)
    }
}
