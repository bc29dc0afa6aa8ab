/*
 * Drives ChatScreen under Robolectric as Asha while Ravi acts through his own view model and API.
 * Each chat action is checked both on screen and through the server or Ravi's live socket. show
 * composes the screen with a photo picker that answers at once and waits for Ravi's name. Where
 * Ravi must receive an event, otherHears is called before the action, since its listener
 * subscribes at once. got then waits for the event with the rule's waitFor.
 */
package com.valsarel.app.ui

import android.Manifest
import android.app.Application
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.longClick
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.valsarel.app.Backend
import com.valsarel.app.FreshChoreographerRule
import com.valsarel.app.createMainThreadComposeRule
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.ChatMessage
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Each test builds its own pair of members, so no state carries over between tests.
 */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    /**
     * A lower order makes this rule wrap the compose rule.
     */
    @get:Rule(order = -1) val fresh = FreshChoreographerRule()
    // Coroutines that the screen starts resume on the main thread, as on a phone, when their network call returns.
    @get:Rule val rule = createMainThreadComposeRule()

    /**
     * p defaults to a new ChatPair. picked is what any launcher under the screen receives, null
     * meaning nothing was chosen.
     */
    private fun show(p: ChatPair = ChatPair(), picked: Uri? = null): ChatPair {
        // The photo picker answers with [picked] at once, as a user choosing it would.
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                // The result is dispatched inside launch, before the caller returns, so no
                // activity is ever started.
                dispatchResult(requestCode, picked)
            }
        }
        val owner = object : ActivityResultRegistryOwner { override val activityResultRegistry = registry }
        // The provider sets the fake registry as the one ChatScreen's launchers register with.
        rule.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) { ChatScreen(p.me, p.chat, {}, {}) } }
        // Nothing is acted on before Ravi's name shows.
        rule.waitForText("Ravi")
        return p
    }

    /** A new pair's chat on screen, holding [text] from Ravi (or from Asha when [mine]). */
    private fun chatWith(text: String, mine: Boolean = false): Pair<ChatPair, ChatMessage> {
        val p = ChatPair()
        // The message is sent before the screen is composed, so it is part of the history the
        // screen loads.
        val m = runBlocking { (if (mine) p.me else p.other).api.sendMessage(p.chat, text) }
        show(p)
        rule.waitForText(text)
        return p to m
    }

    /** Types [text] in the composer and taps Send. */
    private fun send(text: String) {
        // onNode expects exactly one node with a set-text action, the composer.
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("Send").performClick()
    }

    /**
     * The !! fails the test if the event carries no message object.
     */
    private fun message(e: com.valsarel.app.data.LiveEvent) = e.body["message"]!!.jsonObject

    @Test
    fun theHistoryOpensAtTheLatestAndPagesBack() {
        val p = ChatPair()
        // 32 messages fill more than the first page: one Load more fetches the rest and then
        // disappears.
        runBlocking { for (i in 1..32) p.other.api.sendMessage(p.chat, "note $i") }
        show(p)
        rule.waitForText("note 32")
        // Scrolling to the first item brings Load more, at the top of the history, into view.
        rule.onNode(hasScrollAction()).performScrollToIndex(0)
        rule.waitForText("Load more")
        rule.onNodeWithText("Load more").performClick()
        // The earlier page came and was the last one.
        rule.waitFor { rule.onAllNodes(hasText("Load more")).fetchSemanticsNodes().isEmpty() }
        rule.onNode(hasScrollAction()).performScrollToIndex(0)
        // The oldest message is shown after the second page.
        rule.waitForText("note 1")
    }

    @Test
    fun aTextReachesTheOtherSideLive() {
        val p = show()
        // Listening starts before the send, so the event cannot arrive first.
        val heard = p.otherHears("message")
        send("Hello Ravi")
        assertEquals("Hello Ravi", message(rule.got(heard))["text"]!!.jsonPrimitive.content)
        rule.waitForText("Hello Ravi")
    }

    @Test
    fun anEmptyMessageSendsNothing() {
        val p = show()
        send("   ")
        // Any send the tap started must finish before the server is asked.
        rule.waitForIdle()
        // Asha's history on the server must hold no message at all.
        assertTrue(runBlocking { p.me.api.messages(p.chat).items }.isEmpty())
    }

    @Test
    fun aSwipedBubbleIsAnsweredWithItsQuote() {
        val (p, asked) = chatWith("Where do we meet?")
        // A finger dragging right, one move a frame.
        val bubble = rule.onNodeWithText("Where do we meet?")
        bubble.performTouchInput { down(centerLeft) }
        // Eight moves of 15 px drag the bubble 120 px right.
        repeat(8) { bubble.performTouchInput { moveBy(Offset(15f, 0f)) } }
        bubble.performTouchInput { up() }
        // The composer now quotes Ravi's message.
        rule.waitForText("Replying to Ravi")
        val heard = p.otherHears("message")
        send("At the cafe")
        // The sent message carries the id of the asked message as its reply.
        assertEquals(asked.id, message(rule.got(heard))["reply"]!!.jsonObject["id"]!!.jsonPrimitive.content)
        // The text now shows twice: as the bubble and as the quote in the reply.
        rule.waitFor { rule.onAllNodes(hasText("Where do we meet?")).fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun aDoubleTapSendsAHeart() {
        val (p, _) = chatWith("Dinner?")
        val heard = p.otherHears("reaction")
        rule.onNodeWithText("Dinner?").performTouchInput { doubleClick() }
        // The reaction shows on Asha's screen before the event is checked.
        rule.waitForText("\u2764\ufe0f")
        // single() fails unless the message carries exactly one reaction.
        val reaction = rule.got(heard).body["reactions"]!!.jsonArray.single().jsonObject
        assertEquals("\u2764\ufe0f", reaction["emoji"]!!.jsonPrimitive.content)
        // In the event Ravi's socket receives, mine is false, since the reaction is Asha's.
        assertEquals("false", reaction["mine"]!!.jsonPrimitive.content)
    }

    @Test
    fun myMessageIsDeletedForEveryone() {
        // The message is Asha's, so delete for everyone is offered.
        val (p, sent) = chatWith("oops", mine = true)
        val heard = p.otherHears("message_deleted")
        rule.onNodeWithText("oops").performTouchInput { longClick() }
        rule.onNodeWithText("🗑  Delete").performClick()
        rule.onNodeWithText("Yes, delete for everyone").performClick()
        // Ravi hears which message was deleted, by id.
        assertEquals(sent.id, rule.got(heard).body["messageId"]!!.jsonPrimitive.content)
        rule.waitForText("Message deleted")
        // Ravi's history still holds the message, flagged deleted rather than removed.
        assertTrue(runBlocking { p.other.api.messages(p.chat).items.single().deleted })
    }

    @Test
    fun theirMessageIsReported() {
        // The message is Ravi's, so Report is offered.
        val (p, _) = chatWith("send me money")
        rule.onNodeWithText("send me money").performTouchInput { longClick() }
        rule.onNodeWithText("⚑  Report").performClick()
        // Picking a reason sends the report.
        rule.onNodeWithText("Asking for money / paid meets").performClick()
        // Success shows as the view model's toast.
        rule.waitFor { p.me.toast == "Thanks – our team will review it" }
    }

    @Test
    fun myPartnersMessageIsNotOneToReport() {
        // Ravi befriends Lina, and Mads accepts his one incoming request, then opens a chat with
        // Ravi and writes in it.
        val (first, second) = Backend.couple("Lina", "Mads")
        val ravi = Backend.member("Ravi")
        Backend.befriend(ravi, first)
        val chat = runBlocking {
            second.api.requestAction(second.api.friends().incoming.single().id, "accept")
            second.api.openChat(ravi.me!!.profileId!!).id.also { second.api.sendMessage(it, "see you at eight") }
        }
        // Lina is shown Mads's chat with Ravi.
        rule.setContent { ChatScreen(first, chat, {}, {}) }
        rule.waitForText("see you at eight")
        rule.onNodeWithText("see you at eight").performTouchInput { longClick() }
        // Copy proves the menu is open, so Report's absence is not merely a menu that has not
        // opened yet.
        rule.waitForText("Copy")
        assertFalse(rule.shows("⚑  Report"))
    }

    @Test
    fun aViewOncePhotoOpensOnceForTheOtherSide() {
        val p = ChatPair()
        // A file in the app's cache gives the picker a file Uri to return.
        val photo = File(ApplicationProvider.getApplicationContext<Application>().cacheDir, "face.jpg")
        photo.writeBytes(javaClass.getResourceAsStream("/face.jpg")!!.readBytes())
        show(p, Uri.fromFile(photo))
        val heard = p.otherHears("message")
        rule.onNodeWithContentDescription("Send a photo").performClick()
        rule.waitForText("Send photo")
        rule.onNodeWithText("Send").performClick()
        val sent = message(rule.got(heard))
        val shown = sent["photo"]!!.jsonObject
        // The photo goes out view-once, with one face hidden.
        assertEquals("true", shown["viewOnce"]!!.jsonPrimitive.content)
        assertEquals("1", shown["facesHidden"]!!.jsonPrimitive.content)
        rule.waitForText("View-once photo")
        // Ravi opens it: the face comes pixelated, and only once.
        val id = sent["id"]!!.jsonPrimitive.content
        // The bytes Ravi gets differ in length from the file Asha picked.
        assertNotEquals(photo.length().toInt(), runBlocking { p.other.api.chatPhoto(id) }.size)
        // After Ravi's fetch, Asha's screen shows it opened.
        rule.waitForText("Opened")
        val again = runCatching { runBlocking { p.other.api.chatPhoto(id) } }.exceptionOrNull() as ApiException
        // A second fetch is refused with 410.
        assertEquals(410, again.code)
    }

    @Test
    fun aVoiceNoteIsRecordedSentAndPlayed() {
        val p = ChatPair()
        // Without this grant the recorder would not start.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Robolectric's player takes any voice note as 3000 ms long and ready with no delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_000, 0) }
        show(p)
        val heard = p.otherHears("message")
        rule.onNodeWithContentDescription("Record a voice note").performClick()
        rule.waitForText("● Recording…")
        rule.onNodeWithText("Send voice note").performClick()
        // The message goes out with kind VOICE.
        assertEquals("VOICE", message(rule.got(heard))["kind"]!!.jsonPrimitive.content)
        rule.seeDescription("Play voice note")
        rule.onNodeWithContentDescription("Play voice note").performClick()
        // Once playing, the button turns to Stop.
        rule.seeDescription("Stop voice note")
    }

    @Test
    fun disappearingMessagesAreSetForBothSides() {
        val p = show()
        val heard = p.otherHears("chat_settings")
        rule.onNodeWithContentDescription("Chat menu").performClick()
        rule.onNodeWithText("Disappear after 24 hours").performClick()
        // Ravi hears the new setting as 24 hours.
        assertEquals(24, rule.got(heard).body["disappearHours"]!!.jsonPrimitive.content.toInt())
        rule.waitForText("⏱ New messages disappear after 24 hours.")
        val next = runBlocking { p.other.api.sendMessage(p.chat, "gone tomorrow") }
        // A message Ravi sends after that gets an expiry, so the setting holds for his side too.
        assertTrue(next.expiresAt != null)
    }

    @Test
    fun clearingTheChatEmptiesItForMeOnly() {
        val (p, _) = chatWith("old news")
        rule.onNodeWithContentDescription("Chat menu").performClick()
        rule.onNodeWithText("Clear chat").performClick()
        rule.onNodeWithText("Clear").performClick()
        // The screen empties once the clear is done.
        rule.waitFor { rule.onAllNodes(hasText("old news")).fetchSemanticsNodes().isEmpty() }
        assertTrue(runBlocking { p.me.api.messages(p.chat).items }.isEmpty())
        // Only Asha's history is cleared; Ravi still has his one message.
        assertEquals(1, runBlocking { p.other.api.messages(p.chat).items }.size)
    }

    @Test
    fun theTicksTurnWhenTheOtherSideReads() {
        val p = show()
        send("Are you there?")
        // Ravi's phone got it (his app marks it delivered), then he reads it.
        rule.seeDescription("Delivered")
        runBlocking { p.other.api.markChatRead(p.chat) }
        // Ravi marking the chat read turns the tick to Read live.
        rule.seeDescription("Read")
    }
}
