/*
 * Drives the post composer through three flows and checks what the backend ends up storing. A
 * photo post goes from CreatePostScreen to PublishPreviewScreen and then to HomeFeed, with a
 * single `route` state choosing which screen is shown. The uploaded image is then downloaded and
 * measured. A text post with a tagged friend is published directly. A video whose faked duration
 * is too long is refused. Photo and video choices come from the `Picker` placed as the
 * activity-result registry owner, so no real gallery is opened.
 */
package com.valsarel.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.valsarel.app.Backend
import com.valsarel.app.FreshChoreographerRule
import com.valsarel.app.TurnedBitmaps
import com.valsarel.app.mainThreadEffects
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import okhttp3.Request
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
@Config(qualifiers = "h2000dp", shadows = [TurnedBitmaps::class])
class CreatePostTest {
    @get:Rule(order = -1) val fresh = FreshChoreographerRule()
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = mainThreadEffects(background = true) { createComposeRule(it) }

    /** Mean luma step between neighbouring pixels of a square: small where a mosaic is. */
    private fun roughness(b: Bitmap, x: Int, y: Int, size: Int): Double {
        val px = IntArray(size * size).also { b.getPixels(it, 0, size, x, y, size, size) }
        // Weighted sum of red, green and blue. The weights 77 + 150 + 29 add up to 256, so `shr 8`
        // brings the result back to 0..255; pure white gives 255 * 256 shr 8 = 255.
        fun luma(p: Int) = ((p shr 16) and 255) * 77 + ((p shr 8) and 255) * 150 + (p and 255) * 29 shr 8
        // Sums the absolute luma step for every horizontal neighbour pair in each row and divides
        // by the number of pairs. For size 50 that is 50 rows times 49 pairs = 2450, so flat
        // mosaic blocks pull the mean toward zero.
        return (0 until size).sumOf { r -> (1 until size).sumOf { c -> abs(luma(px[r * size + c]) - luma(px[r * size + c - 1])) } } / (size * (size - 1.0))
    }

    @Test
    fun aPhotoPostIsPixelatedOnThePhoneReviewedThenPublishedToTheFeed() {
        val me = Backend.member("Suri")
        val photo = pickable("astronaut.png", astronaut.readBytes())
        // Null shows the composer. Each screen's finish callback moves `route` on, and
        // Route.Search falls into the `else` branch and shows the feed.
        var route by mutableStateOf<Route?>(null)
        rule.setContent {
            // The screen's picker launches register with this owner, which answers them with the
            // listed photo.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides Picker(listOf(photo))) {
                when (val r = route) {
                    // A photo post must report a non-null id here, or the `!!` fails the test.
                    null -> CreatePostScreen(me, {}) { id -> route = Route.PublishPreview(id!!) }
                    is Route.PublishPreview -> PublishPreviewScreen(me, r.postId, {}) { route = Route.Search }
                    else -> HomeFeed(me) {}
                }
            }
        }
        rule.onNodeWithText("🖼  Photos").performClick()
        rule.onNodeWithText("What's on your mind?").performTextInput("Space walk")
        rule.onNode(hasText("SHARE") and hasClickAction()).performClick()
        // A long timeout, because the first face pass on the picked photo must finish before this
        // label shows.
        rule.waitFor(60_000) { rule.shows("✓ Faces pixelated") }

        // One more area: the middle of the photo.
        rule.onNodeWithText("✋ Hide area").performClick()
        // One tap at the centre of the root adds the extra hidden area.
        rule.onRoot().performTouchInput { click(center) }
        rule.onNodeWithText("DONE").performClick()
        rule.waitFor { rule.shows("✓ Faces pixelated") }
        rule.onNodeWithText("POST").performClick()
        // POST switches to the preview screen once the post id comes back.
        rule.waitFor { route != null }

        val postId = (route as Route.PublishPreview).postId
        // `single()` also asserts that exactly one media item was attached.
        val sent = runBlocking { me.api.post(postId) }.media.single()
        // Downloads the stored image with the same HTTP client the API uses. `use` closes the
        // response after the body is read.
        val bytes = me.api.http.newCall(Request.Builder().url(me.api.mediaUrl(sent.url!!)).build()).execute().use { it.body!!.bytes() }
        val uploaded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        val original = BitmapFactory.decodeFile(astronaut.path)
        // The face (found at 179,69-271,161) and the marked middle are mosaics; elsewhere the photo stays.
        assertTrue(roughness(uploaded, 200, 90, 50) < roughness(original, 200, 90, 50) / 2)
        assertTrue(roughness(uploaded, 236, 236, 40) < roughness(original, 236, 236, 40) / 2)
        // This control square is outside both hidden areas, so it must keep more than half of the
        // original roughness.
        assertTrue(roughness(uploaded, 40, 300, 40) > roughness(original, 40, 300, 40) / 2)

        // The preview's Publish button may appear only after the preview loads, so the test waits
        // for a clickable node first.
        rule.waitFor { rule.onAllNodes(hasText("Publish") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText("Publish") and hasClickAction()).performClick()
        rule.waitFor { route == Route.Search }
        // The feed branch is only reached after Publish, and it must list the caption.
        rule.waitFor { rule.shows("Space walk") }
    }

    @Test
    fun aTextPostGoesOutAtOnce() {
        val me = Backend.member("Nils")
        val friend = Backend.member("Oda")
        Backend.befriend(me, friend)
        var posted: String? = null
        // The callback receives the new post id once the post is shared.
        rule.setContent { CreatePostScreen(me, {}) { posted = it } }
        rule.onNodeWithText("What's on your mind?").performTextInput("Hello everyone")
        // A tap anywhere on a friend's row tags them.
        rule.onNodeWithText("👥  Tag friends").performClick()
        // The friendship made above is what puts this friend in the tag list.
        rule.tap("Oda")
        rule.tap("Done")
        rule.onNode(hasText("SHARE") and hasClickAction()).performClick()
        rule.waitFor { posted != null }
        val post = runBlocking { me.api.post(posted!!) }
        // PUBLISHED with no preview step is what "at once" means here. `single()` also requires
        // exactly one tag.
        assertEquals(listOf("PUBLISHED", "Hello everyone", friend.me!!.profileId), listOf(post.status, post.caption, post.tagged.single().id))
    }

    @Test
    fun aVideoOverTenMinutesIsRefused() {
        val me = Backend.member("Ole")
        val video = Uri.parse("content://gallery/long.mp4")
        // The metadata is keyed by the same data source a retriever set from this context and URI
        // would have, so the screen reads the faked duration.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ApplicationProvider.getApplicationContext(), video),
            MediaMetadataRetriever.METADATA_KEY_DURATION, "${11 * 60_000}")
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides Picker(listOf(video))) { CreatePostScreen(me, {}) {} }
        }
        rule.onNodeWithText("🎬  Video").performClick()
        rule.waitFor { rule.shows("Videos in posts can be up to 10 minutes. Trim it first.") }
        // The refusal must also leave sharing disabled.
        rule.onNode(hasText("SHARE") and hasClickAction()).assertIsNotEnabled()
    }
}
