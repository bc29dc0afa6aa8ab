package com.valsarel.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import com.valsarel.app.AppViewModel
import com.valsarel.app.CrashReporter
import com.valsarel.app.data.MiniProfile
import com.valsarel.app.device.PhoneBlur
import com.valsarel.app.ui.theme.Liber
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun CreateReelScreen(vm: AppViewModel, onBack: () -> Unit, onUploaded: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val uri = remember { mutableStateOf<Uri?>(null) }
    val note = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val size = remember { mutableStateOf(0L) }
    val caption = remember { mutableStateOf("") }
    val music = remember { mutableStateOf("") }
    val faceBlur = remember { mutableStateOf(true) }
    val phoneStep = remember { mutableStateOf<String?>(null) }
    val preparedVideo = remember { mutableStateOf<PhoneBlur.PreparedVideo?>(null) }
    val stale = remember { mutableStateListOf<File>() }
    val view = LocalView.current
    // Keep the display awake while the phone is processing the reel.
    LaunchedEffect(phoneStep.value != null) { view.keepScreenOn = phoneStep.value != null }
    val location = remember { mutableStateOf("") }
    val tags = remember { mutableStateListOf<MiniProfile>() }
    val busy = remember { mutableStateOf(false) }
    val thumb = remember { mutableStateOf<ImageBitmap?>(null) }

    // While a prepared video exists, the review screen replaces the editor entirely. The early
    // return skips every remaining composable until the video is discarded or published.
    val phone = preparedVideo.value
    if (phone != null) {
        val source = uri.value
        VideoReview(
            phone.temp!!, phoneStep.value,
            {
                // Discarding deletes the current render plus every render replaced by
                // re-rendering. It also returns to the editor with all fields kept.
                phone.temp?.delete()
                stale.forEach { it.delete() }
                stale.clear()
                preparedVideo.value = null
            },
            { effect ->
                if (source != null) {
                    scope.launch {
                        phoneStep.value = "Rendering video…"
                        // The previous render is parked in stale rather than deleted here, because
                        // the review screen still shows it until the new render is assigned. All
                        // parked files are deleted on discard.
                        phone.temp?.let { stale.add(it) }
                        // Re-renders always start from the originally picked uri and its probed
                        // size, never from the earlier rendered temp file.
                        preparedVideo.value = PhoneBlur.prepare(context, vm, source, size.value, effect)
                        phoneStep.value = null
                    }
                }
            },
            {
                scope.launch {
                    phoneStep.value = "Uploading…"
                    val ok = vm.publishReel(phone, caption.value, location.value, music.value, tags.map { it.id })
                    phoneStep.value = null
                    // On a failed publish the review screen stays open with the same prepared
                    // video, so the user can tap Publish again.
                    if (ok) {
                        preparedVideo.value = null
                        onUploaded("reels")
                    }
                }
            })
        return
    }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { selected ->
        if (selected != null) {
            // Each new pick resets the previous pick's size, thumbnail, note and error first.
            // Otherwise an old error could block or an old thumbnail could mislead until probing
            // finishes.
            uri.value = selected
            size.value = 0L
            thumb.value = null
            note.value = null
            error.value = null
            scope.launch {
                thumb.value = loadThumb(context, selected)

                val info = probeVideo(context, selected)

                // When probing yields nothing, size falls back to 0 and no note or error is shown.
                size.value = info?.size ?: 0L
                note.value = info?.summary

                error.value = info?.problem

            }

        }

    }

    val confirmNoBlur = remember { mutableStateOf(false) }
    // Turning blur off always routes Share through this confirmation. Its dismiss button switches
    // blur back on instead of only closing.
    if (confirmNoBlur.value) {
        AlertDialog(
            onDismissRequest = { confirmNoBlur.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmNoBlur.value = false
                    doShare(scope, uri, busy, context, vm, tags, onUploaded, faceBlur, size, phoneStep,
                        preparedVideo, caption, location, music)
                }) { Text("Share without blur") }
            },
            dismissButton = {
                TextButton(onClick = { faceBlur.value = true; confirmNoBlur.value = false }) { Text("Blur faces") }
            },
            title = { Text("Share without blurring faces?") },
            text = { Text("Everyone who sees this reel will see the faces in it.") }
        )
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Liber.surface).imePadding()
    ) {

        TopBar(title = "Create reel", onBack = onBack) {
            // Share needs a picked video, no probe problem and no job already running. This keeps
            // a second tap from starting a duplicate job.
            val canShare = uri.value != null && error.value == null && !busy.value
            TextButton(onClick = {
                if (!faceBlur.value) confirmNoBlur.value = true
                else doShare(scope, uri, busy, context, vm, tags, onUploaded, faceBlur, size, phoneStep,
                    preparedVideo, caption, location, music)
            }, enabled = canShare) {
                if (busy.value) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Liber.rose, strokeWidth = 2.dp)
                else Text("Share", color = if (canShare) Liber.rose else Liber.muted)
            }
        }

        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {

            ProfileStateBanner(vm)
            phoneStep.value?.let { Banner(it + "  – keep Quillo open; the original with faces never leaves your phone.", Liber.rose) }
            Box(modifier = Modifier.fillMaxWidth().height(260.dp).clip(RoundedCornerShape(12.dp)).background(Liber.surfaceHigh).clickable {
                CrashReporter.picking(context, "reel video"); picker.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
            }, contentAlignment = Alignment.Center) {
                val bitmap = thumb.value
                if (bitmap != null) Image(bitmap, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                else Column(horizontalAlignment = Alignment.CenterHorizontally) { Icon(
                    Icons.Default.CameraAlt, null, modifier = Modifier.size(42.dp), tint = Liber.muted); Text("Choose a video (up to 90 s)", color = Liber.text) }
            }
            note.value?.let { Text(it, color = Liber.muted) }
            error.value?.let { Banner(it, Liber.danger) }
            // Input limits are caption 2200, music 100 and location 80 characters. A longer paste
            // is cut at the limit, not rejected.
            Field(caption.value, { caption.value = it.take(2200) }, "Say something about your reel…", singleLine = false, minLines = 2)
            TagPicker(vm, tags)
            Field(music.value, { music.value = it.take(100) }, "🎵 Music (song – artist), optional")
            Field(location.value, { location.value = it.take(80) }, "📍 Location (type a place), optional")
            if (busy.value) { Row(verticalAlignment = Alignment.CenterVertically) { CircularProgressIndicator(
                modifier = Modifier.size(20.dp), color = Liber.rose, strokeWidth = 2.dp); Spacer(Modifier.width(10.dp)); Text("Uploading – keep the app open", color = Liber.muted) } }
            BlurFacesSwitch(enabled = faceBlur.value, onToggle = { faceBlur.value = it }); Banner(if (faceBlur.value) "Every face is pixelated (an oval on the face only) and tracked in every frame. You watch the result and tap Publish – nothing goes live before that. Location and camera details are removed. No nudity." else "Faces will NOT be blurred in this reel. You can still blur it later from the ⋯ menu. Location and camera details are removed. No nudity.", if (faceBlur.value) Liber.rose else Liber.warn)
        }
    }
}

/**
 * Starts a reel job and mirrors its progress into busy and phoneStep. A successful result is
 * handed to reviewReel, which opens the review screen.
 */
private fun doShare(
    scope: CoroutineScope, picked: MutableState<Uri?>, busy: MutableState<Boolean>, context: Context,
    model: AppViewModel, tags: SnapshotStateList<MiniProfile>, onUploaded: (String) -> Unit,
    blurFaces: MutableState<Boolean>, size: MutableState<Long>, phoneStep: MutableState<String?>, reviewReel: MutableState<PhoneBlur.PreparedVideo?>,
    caption: MutableState<String>, location: MutableState<String>, music: MutableState<String>
) {
    // With no video picked, nothing is started.
    val uri = picked.value ?: return
    scope.launch {
        // phoneStep is cleared so no banner text from an earlier job shows before the first
        // progress update.
        busy.value = true; phoneStep.value = null
        val jobId = model.startJob(
            table = "reels", videoUri = uri, faceBlur = blurFaces.value,
            caption = caption.value, place = location.value, tags = tags.map { it.id },
            detect = if (blurFaces.value) { { b -> PhoneBlur.detect(context, b, ReelBlurEffect.BLUR.saved) } } else null,
            apply = { b, video -> PhoneBlur.apply(context, b, video) },
            extra = { j -> j.put("music", music.value) }
        )
        // If withJob gives null, busy and the step text are reset so the screen does not stay
        // stuck in the uploading state.
        model.withJob(jobId) { job ->
            val running = !job.done && model.session != null
            busy.value = running

            phoneStep.value = if (!running) null
            else when {
                // A failed phase shows no progress banner. Unknown phases are shown by their raw
                // name.
                job.phase == "failed" -> null
                job.phase == "queued" -> "Processing on your phone…"
                job.phase == "scanning" && job.total > 0 -> "Processing ${job.done}/${job.total}"
                job.phase == "scanning" -> "Processing…"

                job.phase == "encoding" -> "Rendering video…"
                job.phase == "locating" -> "Locating phone…"

                job.phase == "uploading" -> "Uploading…"

                else -> job.phase

            }

            when {
                // Only a successful job with a result and a non-negative face count opens the
                // review screen.
                job.ok && job.faces >= 0 && job.result != null -> reviewReel.value = job.result

                // A finished but failed job clears busy so Share becomes available again.
                job.done && !job.ok -> busy.value = false

            }

        } ?: run { busy.value = false; phoneStep.value = null }
    }

}
