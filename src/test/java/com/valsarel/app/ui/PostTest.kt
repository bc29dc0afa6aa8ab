/*
 * Checks what a member does with a post in the feed: reacting, commenting, sharing, reporting,
 * deleting, blurring, untagging and opening media. A test usually builds members with friends or
 * Backend.member, posts through the API, and shows the feed through feed. Any screen a tap opens
 * is asserted from the last entry in routes and then shown by assigning screen, so one setContent
 * serves the whole test. State is checked both on screen and through the API: myReaction, status,
 * tagged, media urls and myPosts.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.valsarel.app.AppViewModel
import com.valsarel.app.Backend
import com.valsarel.app.createMainThreadComposeRule
import com.valsarel.app.FreshChoreographerRule
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** What one does to and with a post in the feed; the screens it opens are put in place of the feed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class PostTest {
    @get:Rule(order = -1) val fresh = FreshChoreographerRule()
    @get:Rule val rule = createMainThreadComposeRule()

    private val routes = mutableListOf<Route>()
    /**
     * Holding the content as Compose state lets a test swap the feed for the screen a tap opened
     * without calling setContent again.
     */
    private var screen by mutableStateOf<@Composable () -> Unit>({})

    /** [me]'s feed, once [caption] shows in it. */
    private fun feed(me: AppViewModel, caption: String) {
        screen = { HomeFeed(me) { routes += it } }
        rule.setContent { screen() }
        // The feed loads asynchronously, so nothing is tapped until the caption appears.
        rule.waitFor { rule.shows(caption) }
    }

    /** [author]'s new text post, once it shows in [me]'s feed. */
    private fun posted(author: AppViewModel, me: AppViewModel, caption: String) = author.textPost(caption).also { feed(me, caption) }

    /** Taps [label] and checks that it asks for [route]. */
    private fun tapOpens(label: String, route: Route) {
        rule.onNodeWithText(label).performClick()
        // Only the newest route is compared, so earlier taps in the same test do not matter.
        assertEquals(route, routes.last())
    }

    /**
     * Returns the first member and stores the second in friend. Tests read friend only after
     * calling this.
     */
    private fun friends(a: String, b: String) = Backend.member(a).also { Backend.befriend(it, Backend.member(b).also { f -> friend = f }) }
    private lateinit var friend: AppViewModel

    @Test
    fun reactAndTakeTheReactionBack() {
        val me = friends("Amel", "Bo")
        val id = friend.textPost("Sunny day")
        feed(me, "Sunny day")
        // A long press on Like opens the reaction choices, and a plain tap on ❤️ picks Love.
        rule.onNodeWithText("👍 Like").performTouchInput { longClick() }
        rule.onNodeWithText("❤️").performClick()
        rule.waitFor { rule.shows("❤️ Love") }
        assertEquals("LOVE", runBlocking { me.api.post(id) }.myReaction)

        // Tapping the current reaction takes it back. The button returns to Like, and likedByMe is
        // false on the server.
        rule.onNodeWithText("❤️ Love").performClick()
        rule.waitFor { rule.shows("👍 Like") }
        assertFalse(runBlocking { me.api.post(id) }.likedByMe)
    }

    @Test
    fun seeWhoReacted() {
        val me = friends("Cleo", "Aiko")
        val id = me.textPost("My trip")
        // One HAHA reaction shows on my post as "😂 1", and tapping it opens the list of who
        // reacted.
        runBlocking { friend.api.react(id, "HAHA") }
        feed(me, "My trip")
        tapOpens("😂 1", Route.Reactions(id))
        screen = { ReactionsScreen(me, id, { routes += it }) {} }
        rule.waitFor { rule.shows("Aiko") && rule.shows("😂") }
    }

    @Test
    fun commentAndSeeTheCount() {
        val me = friends("Dev", "Elif")
        val id = posted(friend, me, "Guess where")
        tapOpens("💬 Comment", Route.Comments(id))
        screen = { CommentsScreen(me, id, { routes += it }) {} }
        rule.onNode(hasSetTextAction()).performTextInput("Paris!")
        rule.onNodeWithText("Send").performClick()
        // The new comment appears with its text and a line holding "dev".
        rule.waitFor { rule.shows("Paris!") && rule.shows("dev", substring = true) }
        screen = { HomeFeed(me) { routes += it } }
        // Back on the feed, the post's count shows the one new comment.
        rule.waitFor { rule.shows("1 comment") }
    }

    @Test
    fun sendAPostToAChat() {
        val me = friends("Fay", "Gus")
        val id = posted(me, me, "Look at this")
        tapOpens("↗ Send", Route.ShareTo(id))
        // back is set by the share screen's done callback, which is how the test knows the share
        // finished.
        var back = false
        screen = { ShareToScreen(me, id) { back = true } }
        rule.waitFor { rule.shows("Gus") }
        rule.onNodeWithText("Gus").performClick()
        rule.waitFor { back }
        // single() holds because sending the post made the only conversation Gus has.
        val chat = runBlocking { friend.api.conversations() }.single()
        val shared = runBlocking { friend.api.messages(chat.id) }.items.last()
        // The last message is of kind POST, and its meta carries the post's id under postId.
        assertEquals("POST" to id, shared.kind to shared.meta!!["postId"]!!.jsonPrimitive.content)
    }

    @Test
    fun reportAPost() {
        val me = friends("Hugo", "Iris")
        friend.textPost("Buy followers here")
        feed(me, "Buy followers here")
        rule.onNodeWithContentDescription("More").performClick()
        rule.onNodeWithText("Report").performClick()
        rule.onNodeWithText("Spam").performClick()
        rule.onNodeWithText("Send report").performClick()
        // The report finishes with a thank-you message in the view model's toast.
        rule.waitFor { me.toast == "Thanks – our team will review it" }
    }

    @Test
    fun deleteMyPost() {
        val me = Backend.member("Jon")
        val id = me.textPost("Oops, wrong photo")
        feed(me, "Oops, wrong photo")
        rule.onNodeWithContentDescription("More").performClick()
        rule.onNodeWithText("Delete").performClick()
        // The first Delete is in the More menu and the second confirms it.
        rule.onNodeWithText("Delete").performClick()
        rule.waitFor { !rule.shows("Oops, wrong photo") }
        assertTrue(runBlocking { me.api.myPosts() }.none { it.id == id })
    }

    @Test
    fun askToBlurTheFacesLater() {
        val me = Backend.member("Kai")
        // The photo is posted with noBlur = true, so blurring the faces later sends it to review.
        val id = me.photoPost("Beach day", noBlur = true)
        feed(me, "Beach day")
        rule.onNodeWithContentDescription("More").performClick()
        rule.onNodeWithText("Blur faces").performClick()
        rule.waitFor { rule.shows("Being checked by our team") }
        // Asking for a blur sets the post's status to IN_REVIEW.
        assertEquals("IN_REVIEW", runBlocking { me.api.post(id) }.status)
    }

    @Test
    fun untagMyself() {
        val me = friends("Lou", "Max")
        val handle = runBlocking { me.api.myProfile() }.profile!!.handle
        val id = friend.textPost("Dinner together", listOf(me.me!!.profileId!!))
        feed(me, "Dinner together")
        // A tagged post names me by handle after "with".
        rule.waitFor { rule.shows("with $handle") }
        rule.onNodeWithContentDescription("More").performClick()
        rule.onNodeWithText("Untag me").performClick()
        rule.waitFor { !rule.shows("with $handle") }
        // Untagging removes my profile from the post's tagged list on the server.
        assertTrue(runBlocking { me.api.post(id) }.tagged.isEmpty())
    }

    @Test
    fun openPhotosFullScreen() {
        val me = Backend.member("Nia")
        val id = me.photoPost("Two photos", count = 2)
        feed(me, "Two photos")
        val photo = "Photo (faces pixelated) – tap to zoom"
        // Both photos must be in the semantics tree before index 1, the second photo, can be
        // tapped.
        rule.waitFor { rule.onAllNodesWithContentDescription(photo).fetchSemanticsNodes().size == 2 }
        rule.onAllNodesWithContentDescription(photo)[1].performScrollTo().performClick()
        val urls = runBlocking { me.api.post(id) }.media.map { it.url!! }
        // The viewer route carries every media url and the index tapped, here 1.
        assertEquals(Route.PhotoViewer(urls, 1), routes.last())
        screen = { PhotoViewerScreen(me, urls, 1) {} }
        // Index 1 of two photos is shown counting from 1, as "2 / 2".
        rule.waitFor { rule.shows("2 / 2") }
        rule.onNodeWithContentDescription("Photo 2").assertExists()
    }

    @Test
    fun playAFeedVideo() {
        val me = Backend.member("Oto")
        val id = me.videoPost("My clip")
        feed(me, "My clip")
        val url = runBlocking { me.api.post(id) }.media.single().url!!
        tapOpens("▶", Route.VideoPlayer(url))
        screen = { VideoPlayerScreen(me, url) {} }
        // Only checks that the player composes and settles without throwing.
        rule.waitForIdle()
    }

    @Test
    fun hideMoreAreasOnAPhotoOfMyPost() {
        val me = Backend.member("Rosa")
        // route drives the screen, and key(it) gives each new route fresh composable state, so the
        // second hide does not keep the first one's marks.
        var route by mutableStateOf<Route.HideAreas?>(null)
        var back = false
        rule.setContent { route?.let { key(it) { HideAreasScreen(me, it) { back = true } } } }
        /** Hides an area on the photo of my post [id]; its url after. */
        fun hide(id: String): String {
            val photo = runBlocking { me.api.post(id) }.media.single()
            back = false
            // 8f / 6 is the photo's aspect ratio, the same as 320 / 240 dp.
            route = Route.HideAreas(id, photo.id, photo.url!!, 8f / 6)
            // The photo (320 × 240 dp) sits under the bar and the hint; a tap on it marks a square once it has loaded.
            rule.waitFor {
                // The tap lands at half the width and 12% of the height of the root. It is
                // repeated in waitFor until Done is enabled, which comes once a square is marked
                // on a loaded photo.
                rule.onRoot().performTouchInput { click(Offset(width / 2f, height * 0.12f)) }
                rule.onAllNodes(hasText("Done") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
            }
            rule.onNodeWithText("Done").performClick()
            rule.waitFor { back }
            assertEquals("Areas hidden", me.toast)
            return photo.url!!
        }
        val id = me.photoPost("Hide the sign")
        // hide returns the url from before hiding, and the post's url afterwards must differ from
        // it.
        assertNotEquals(hide(id), runBlocking { me.api.post(id) }.media.single().url)
        // A post that waits for staff's face check: its photo opens by its url, with no token (as the image loader asks), and changes where staff check it.
        val waiting = runBlocking { me.api.createPost("Hide the tattoo", listOf(png())) }.postId
        val url = hide(waiting)
        // The bytes served at the new url differ from the uploaded png, so the hidden area has
        // been applied.
        assertFalse(URL(me.api.mediaUrl(url)).readBytes().contentEquals(png()))
        // Once staff let the post out, friends see it: the photo waits for its face check unserved.
        runBlocking { Backend.staff().api.decidePost(waiting, true) }
        // readBytes throws when the server does not serve the photo.
        assertTrue(runCatching { URL(me.api.mediaUrl(url)).readBytes() }.isFailure)
    }

    @Test
    fun openOnePost() {
        val me = Backend.member("Pia")
        val id = me.textPost("Just this one")
        rule.setContent { PostViewScreen(me, id, {}) {} }
        rule.waitFor { rule.shows("Just this one") }
    }

    @Test
    fun myPostsListsEveryStateAndDeletes() {
        val me = Backend.member("Quin")
        val rejected = runBlocking { me.api.createPost("Not for the feed", listOf(png())) }.postId
        // A rejected post shows its reason after "Not approved: ".
        runBlocking { Backend.staff().api.decidePost(rejected, false, "Against community rules") }
        me.textPost("Out already")
        // A video left at Ready to publish goes back to its Preview.
        val waiting = runBlocking { me.api.createVideoPost("Waiting for me", ByteArray(64).toRequestBody(), extras = com.valsarel.app.data.PostExtras(deviceBlurred = true)) }.postId
        val inReview = runBlocking { me.api.createPost("Waiting for staff", listOf(png())) }.postId
        rule.setContent { MyPostsScreen(me, { routes += it }) {} }
        rule.waitFor { rule.shows("Out already") && rule.shows("Ready to publish") && rule.shows("Not approved: Against community rules") && rule.shows("Being checked by our team") }
        // The list is newest first: Waiting for staff, Waiting for me, Out already, Not for the
        // feed. So More index 1 belongs to the waiting video.
        rule.onAllNodesWithContentDescription("More")[1].performClick()
        tapOpens("Publish", Route.PublishPreview(waiting))
        // More index 0 belongs to the newest post, the one waiting for staff, which is then
        // deleted with a second Delete to confirm.
        rule.onAllNodesWithContentDescription("More")[0].performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.waitFor { !rule.shows("Waiting for staff") }
        // After the deletion, myPosts keeps the remaining three in the same newest-first order.
        assertEquals(listOf("Waiting for me", "Out already", "Not for the feed"), runBlocking { me.api.myPosts() }.map { it.caption })
        // Staff's queues let it go with it.
        val staff = Backend.staff().api
        // The deleted post must leave both of staff's queues, the post queue and the media queue.
        assertTrue(runBlocking { staff.reviewPosts().none { it.id == inReview } && staff.reviewMedia().none { it.postId == inReview } })
    }
}
