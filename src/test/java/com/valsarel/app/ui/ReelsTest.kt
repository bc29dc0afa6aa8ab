/*
 * Tests the reels tab, a profile's reel grid and the reel composer against the backend, creating
 * reels through the API before composing. show calls setContent once, and later screen changes go
 * through the screen state, so a test moves between screens the way a member would navigate.
 * routes records what each screen asked to open. The composer test fakes the picker and the video
 * durations, so a long clip and a short one take different paths.
 */
package com.valsarel.app.ui

import android.media.MediaMetadataRetriever
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.valsarel.app.createMainThreadComposeRule
import com.valsarel.app.AppViewModel
import com.valsarel.app.Backend
import com.valsarel.app.FreshChoreographerRule
import com.valsarel.app.data.PostExtras
import com.valsarel.app.data.PublicProfile
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class ReelsTest {
    @get:Rule(order = -1) val fresh = FreshChoreographerRule()
    @get:Rule val rule = createMainThreadComposeRule()

    private val routes = mutableListOf<Route>()
    /**
     * Compose state, so assigning it recomposes the content that show set; the compose rule allows
     * setContent only once per test.
     */
    private var screen by mutableStateOf<@Composable () -> Unit>({})

    /** A published reel, pixelated on the phone. */
    private fun AppViewModel.reel(caption: String): String = runBlocking {
        // Published at once; 64 zero bytes serve as the video body.
        val id = api.createReel(caption, ByteArray(64).toRequestBody(), extras = PostExtras(deviceBlurred = true)).postId
        api.publish(id)
        id
    }

    private fun show(content: @Composable () -> Unit) {
        screen = content
        rule.setContent { screen() }
    }

    @Test
    fun browseReelsAndPageOn() {
        val (me, friend) = friends("Ilse", "Marco")
        (1..12).forEach { friend.reel("Reel $it") }
        show { ReelsTab(me, { routes += it }) }

        // Newest first, ten to a page; three from the end the next page comes.
        rule.waitFor { rule.shows("Reel 12") }
        // Twelve reels, but only the first page of 10 has loaded.
        assertEquals(10, me.cache.reels.reels.size)
        // Index 8 is within the last three of the ten loaded (0 to 9), which fetches the remaining
        // two, for 12.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(8)
        rule.waitFor { me.cache.reels.reels.size == 12 }
        // Index 11 is the last and oldest reel.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(11)
        rule.waitFor { rule.shows("Reel 1") }
    }

    @Test
    fun likeCommentSendAndDeleteAReel() {
        val (me, friend) = friends("Olga", "Sami")
        // The chat exists before sharing, so the friend's conversations hold exactly this one
        // afterwards.
        runBlocking { me.api.openChat(friend.me!!.profileId!!) }
        val id = me.reel("Skate park")
        val tab: @Composable () -> Unit = { ReelsTab(me, { routes += it }) }
        show(tab)
        rule.waitFor { rule.shows("Skate park") }

        rule.onNodeWithContentDescription("Like").performClick()
        rule.waitFor { rule.shows("👍") && rule.shows("1") }
        // A like shows on screen and sets likedByMe on the server.
        assertTrue(runBlocking { me.api.post(id) }.likedByMe)

        rule.onNodeWithContentDescription("Comment").performClick()
        // The tab only asks for the comments route; the test then swaps in the comments screen
        // itself.
        assertEquals(Route.Comments(id), routes.last())
        screen = { CommentsScreen(me, id, { routes += it }) {} }
        rule.onNode(hasSetTextAction()).performTextInput("Great moves")
        rule.onNodeWithText("Send").performClick()
        rule.waitFor { rule.shows("Great moves") }

        screen = tab
        rule.waitFor { rule.shows("Skate park") }
        rule.onNodeWithContentDescription("Send").performClick()
        assertEquals(Route.ShareTo(id), routes.last())
        var sent = false
        // The share screen calls back after sending, which sets sent.
        screen = { ShareToScreen(me, id) { sent = true } }
        rule.waitFor { rule.shows("Sami") }
        rule.onNodeWithText("Sami").performClick()
        rule.waitFor { sent }
        val chat = runBlocking { friend.api.conversations() }.single()
        // The shared message carries the reel's id in its meta under postId.
        assertEquals(id, runBlocking { friend.api.messages(chat.id) }.items.last().meta!!["postId"]!!.jsonPrimitive.content)

        screen = tab
        rule.waitFor { rule.shows("Skate park") }
        rule.onNodeWithContentDescription("Delete").performClick()
        // The confirm dialog also has a Delete button, so the match is limited to nodes inside a
        // dialog.
        rule.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        rule.waitFor { rule.shows("No reels yet") }
        assertTrue(runBlocking { me.api.reels(null, null) }.items.isEmpty())

        // A reel published after the tab loaded shows on coming back to it.
        me.reel("Night ride")
        // An empty screen takes the tab out of composition; composing it again reloads it and
        // brings in the reel made after the first load.
        screen = {}
        rule.waitFor { !rule.shows("No reels yet") }
        screen = tab
        rule.waitFor { rule.shows("Night ride") }
    }

    @Test
    fun watchOneProfilesReelsFromItsGrid() {
        val (me, friend) = friends("Pia", "Ravi")
        val other = Backend.member("Jon", "MALE").also { Backend.befriend(me, it) }
        friend.reel("Beach")
        friend.reel("Hike")
        other.reel("Concert")
        // The id must be the friend's profile id, since the grid is loaded with it and the route
        // is checked against it.
        val profile = friend.me!!.let { PublicProfile(it.profileId!!, "ravi", "SINGLE", "MAN") }
        val grid = mutableStateOf(runBlocking { me.api.reels(null, profile.id) }.items)
        // The grid item is invoked inside a LazyColumn item, the way a list would host it.
        show { LazyColumn { item { with(ProfileReelsItem(false, grid, { routes += it }, profile, me)) { invoke() } } } }

        // The second tile (older, so Beach) opens the profile's reels there.
        rule.onAllNodesWithText("▶ 0")[1].performClick()
        val r = routes.last() as Route.ProfileReels
        assertEquals(Route.ProfileReels(profile.id, 1), r)
        // The tab is opened for this profile at the route's start index, so it begins at the
        // second reel.
        screen = { ReelsTab(me, { routes += it }, r.profileId, r.start) {} }
        rule.waitFor { rule.shows("Beach") }
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        rule.waitFor { rule.shows("Hike") }
        // A reel from a different friend never enters this profile's list.
        assertTrue(!rule.shows("Concert"))
    }

    @Test
    fun createAReelAfterALongVideoIsRefused() {
        val me = Backend.member("Vera")
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        val long = pickable("long.mp4", ByteArray(64))
        val short = pickable("short.mp4", ByteArray(64))
        // Both URIs serve the same 64 bytes, so only the registered durations differ: 120000 ms is
        // 120 s, over the 90 s limit, and 30000 ms is 30 s, within it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ctx, long), MediaMetadataRetriever.METADATA_KEY_DURATION, "120000")
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ctx, short), MediaMetadataRetriever.METADATA_KEY_DURATION, "30000")
        val picker = Picker(listOf(long))
        var done: String? = null
        show { CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) { CreateReelScreen(me, {}) { done = it } } }

        rule.onNodeWithText("Choose a video (up to 90 s)").performClick()
        rule.waitFor { rule.shows("Reels can be up to 90 seconds. Trim it in your gallery first.") }
        // hasClickAction narrows the match to the clickable Share button, which stays disabled
        // while no acceptable video is chosen.
        rule.onNode(hasText("Share") and hasClickAction()).assertIsNotEnabled()

        // Picker reads picks at each launch, so this changes only the next pick.
        picker.picks = listOf(short)
        rule.onNodeWithText("Choose a video (up to 90 s)").performClick()
        rule.waitFor { rule.shows("30 s", substring = true) }
        rule.onNodeWithText("Say something about your reel…").performTextInput("Kite surfing")
        rule.onNode(hasText("Share") and hasClickAction()).assertIsEnabled().performClick()
        // The screen's callback passes the new post's id, which is then loaded through the API.
        rule.waitFor(60_000) { done != null }
        val reel = runBlocking { me.api.post(done!!) }
        assertEquals("REEL" to "Kite surfing", reel.kind to reel.caption)
    }
}
