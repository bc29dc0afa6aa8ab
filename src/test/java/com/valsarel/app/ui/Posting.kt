package com.valsarel.app.ui

import android.content.ContentProvider
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.PostExtras
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Waits up to 15 s for [done], running the main looper meanwhile (the view model's coroutines resume there). */
fun ComposeTestRule.waitFor(ms: Long = 15_000, done: () -> Boolean) = waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); done() }

fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
    onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

/** Posts made through the API, as another account (or mine, before the screen opens) would. */
fun AppViewModel.textPost(caption: String, tags: List<String> = emptyList()): String =
    runBlocking { api.createPost(caption, emptyList(), tags).postId }

/** A published post with [count] small photos, pixelated on the phone or (with [noBlur]) not. */
fun AppViewModel.photoPost(caption: String, count: Int = 1, noBlur: Boolean = false): String = runBlocking {
    val id = api.createPost(caption, List(count) { png() }, extras = PostExtras(noBlur = noBlur, deviceBlurred = !noBlur)).postId
    api.publish(id)
    id
}

fun AppViewModel.videoPost(caption: String): String = runBlocking {
    val id = api.createVideoPost(caption, ByteArray(64).toRequestBody(), extras = PostExtras(deviceBlurred = true)).postId
    api.publish(id)
    id
}

fun png(): ByteArray = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

/** skimage's astronaut (one face), which tools/ci-setup.sh takes from Debian. */
val astronaut: File get() = File(System.getProperty("liber.test.photo"))

/** A content:// photo that the picker hands back, as the system photo picker does. */
fun pickable(name: String, bytes: ByteArray): Uri {
    Robolectric.setupContentProvider(Gallery::class.java, "gallery")
    val uri = Uri.parse("content://gallery/$name")
    shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().contentResolver)
        .registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
    return uri
}

/** The gallery's provider: its files come as streams only, so decoders read them as a stream. */
class Gallery : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = "image/png"
    override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?): AssetFileDescriptor = throw FileNotFoundException("streams only")
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
}

/** Answers every media picker the screen launches with [picks] (the first of them for a single pick). */
class Picker(var picks: List<Uri>) : ActivityResultRegistryOwner {
    override val activityResultRegistry = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            dispatchResult(requestCode, if (contract is ActivityResultContracts.PickMultipleVisualMedia) picks else picks.firstOrNull())
        }
    }
}
