/*
 * Shows photos and videos that were pixelated on the phone for a final check, and lets the user
 * mark extra squares to hide. PhotoReview and VideoReview each hand the whole screen to AreaPicker
 * while they hold a chosen photo index or a grabbed video frame, and come back to the list or
 * player once the picker reports. AreaPicker returns squares as [left, top, width, height]
 * fractions of the image, so they fit the bitmap at any size. ProfilePhotoReview runs PhoneBlur
 * first and passes its output to PhotoReview as a snapshot list that can be changed in place.
 * ProfilePhotoHideMore loads an already saved photo and sends the marked squares through vm.api.
 */
package com.valsarel.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.valsarel.app.AppViewModel
import com.valsarel.app.device.PhoneBlur
import com.valsarel.app.ui.theme.Liber
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Review of what the phone pixelated (video / photo), with a
 *  "Hide an area" picker. The original never left the phone. */
@Composable
fun PhotoReview(vm: AppViewModel, photos: MutableList<ByteArray>, onBack: () -> Unit, title: String = "Check before posting", postLabel: String = "POST", onPost: () -> Unit) {
    // Index into photos of the photo being marked. Null shows the review list, and any index
    // replaces the whole screen with the picker.
    val selected = remember { mutableStateOf<Int?>(null) }
    val scope = rememberCoroutineScope()
    selected.value?.let { sel ->
        val bmp = remember(sel, photos[sel]) {
            val b = photos[sel]
            BitmapFactory.decodeByteArray(b, 0, b.size)
        }
        AreaPicker(bmp, { selected.value = null }) { boxes ->
            scope.launch {
                // Pixelate the marked squares on the phone and swap the photo in place.
                try {
                    // Writes back into the caller's list. ProfilePhotoReview passes a
                    // SnapshotStateList, so the swapped bytes recompose the list and the picker's
                    // bitmap. If hiding throws, the photo stays as it was and a toast says so.
                    hideAreasInPhoto(photos, sel, boxes, selected)
                } catch (e: CancellationException) {
                    // Rethrown so that leaving the screen mid-work cancels the coroutine instead
                    // of showing the error toast.
                    throw e
                } catch (_: Exception) {
                    vm.setToast("Could not hide the areas")
                }
                // Runs after success and after a caught failure, closing the picker in both cases.
                // It is skipped on cancellation.
                selected.value = null
            }
        }
        // Early return, so the review list is not composed while the picker is open.
        return
    }
    Column(Modifier.fillMaxSize().background(Liber.surface)) {
        ReviewBar(title, onBack, onPost, postLabel = postLabel)
        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Empty item of zero height. spacedBy still adds 10 dp after it, which puts a gap
            // between the bar and the first card.
            item {}
            // Copied to a plain list so the lazy items and the count check below work from one
            // fixed snapshot during this pass.
            val shots = photos.toList()
            itemsIndexed(shots) { i, bytes ->
                Card(Modifier.fillMaxWidth().padding(horizontal = 10.dp), shape = RoundedCornerShape(10.dp)) {
                    Column {
                        Image(BitmapFactory.decodeByteArray(bytes, 0, bytes.size).asImageBitmap(),
                            null, Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)
                        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The number shows only for sets of more than one: the second of three
                            // photos reads "#2", and a single photo gets no number.
                            Text("✓ Faces pixelated" + (if (shots.size > 1) "  ·  #${i + 1}" else ""), color = Liber.muted,
                                style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                            // Sets the index read above; on the next recomposition this screen is
                            // replaced by AreaPicker.
                            TextButton(onClick = { selected.value = i }) { Text("✋ Hide area", color = Liber.rose) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun VideoReview(file: File, caption: String?, onBack: () -> Unit, onHide: (List<FloatArray>) -> Unit, onPost: () -> Unit) {
    val ctx = LocalContext.current
    // Frame grabbed from the video for marking. While it is null, the player view is shown.
    val captured = remember { mutableStateOf<Bitmap?>(null) }
    // One player per file. A new file builds a new player, and the DisposableEffect keyed on that
    // player releases the old one.
    val player = remember(file) {
        ExoPlayer.Builder(ctx).build().also {
            it.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
            it.prepare()
        }
    }
    DisposableEffect(player) { onDispose { player.release() } }
    val scope = rememberCoroutineScope()
    captured.value?.let { bmp ->
        AreaPicker(bmp, { captured.value = null }) { boxes ->
            captured.value = null
            // captured is cleared first, so the player view is back before onHide deals with the
            // squares.
            onHide(boxes)
        }
        return
    }
    Column(Modifier.fillMaxSize().background(Color.Black)) {
        // A caption disables POST here and the hide button below. Without a caption, both are
        // enabled.
        ReviewBar("Check your video", onBack, if (caption == null) onPost else null)
        caption?.let { Text(it, color = Color.White, modifier = Modifier.padding(12.dp)) }
        AndroidView(factory = { c -> PlayerView(c).also { it.player = player; it.useController = true } },
            modifier = Modifier.fillMaxWidth().weight(1f), update = { it.player = player })
        Column(Modifier.fillMaxWidth().background(Liber.surface).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Watch it to the end. Faces were pixelated on your phone; the original never left it.",
                color = Liber.muted, style = MaterialTheme.typography.bodySmall)
            PrimaryButton("✋ Hide an area (tattoo, sign…)", Modifier.fillMaxWidth(), enabled = caption == null) {
                player.pause()
                // Frame time in microseconds.
                val us = player.currentPosition * 1000
                scope.launch {
                    // The frame is decoded on the IO dispatcher, off the main thread. The
                    // retriever is released in finally whether or not a frame came back.
                    val frame = withContext(Dispatchers.IO) {
                        val retriever = MediaMetadataRetriever()
                        try {
                            retriever.setDataSource(file.path)
                            // OPTION_CLOSEST asks for the frame nearest to us, not only a nearby
                            // sync frame. For example, paused at 2500 ms gives us = 2,500,000.
                            retriever.getFrameAtTime(us, MediaMetadataRetriever.OPTION_CLOSEST)
                        } catch (_: Exception) {
                            null
                        } finally {
                            retriever.release()
                        }
                    }
                    // A null frame, whether returned by the retriever or caused by a caught
                    // failure, leaves captured null, so the picker simply does not open.
                    captured.value = frame
                }
            }
        }
    }
}

/** Shared header: back on the left, a primary action on the right (disabled without one). */
@Composable
private fun ReviewBar(title: String, onBack: () -> Unit, onPost: (() -> Unit)?, postLabel: String = "POST") {
    Row(Modifier.fillMaxWidth().background(Liber.surface).padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onBack) { Text("BACK") }
        Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        // With no onPost, the button is disabled and its label is muted. The safe call means a
        // null action does nothing if invoked.
        TextButton(onClick = { onPost?.invoke() }, enabled = onPost != null) {
            Text(postLabel, color = if (onPost != null) Liber.rose else Liber.muted,
                fontWeight = FontWeight.Bold)
        }
    }
}

/** Modal "tap what to hide": tap on the frame to mark squares
 *  (re-tap to remove), then DONE hands them back. */
@Composable
fun AreaPicker(bmp: Bitmap, onCancel: () -> Unit, onDone: (boxes: List<FloatArray>) -> Unit) {
    // Squares stored as [left, top, width, height] fractions of the image. They are remembered
    // without a key, so they last as long as this picker stays in the composition.
    val boxes = remember { mutableStateListOf<FloatArray>() }
    // Fraction of the shorter side of the image box used for each new square; the size chips below
    // change it.
    val size = remember { mutableStateOf(0.18f) }   // default square: medium
    val aspect = bmp.width.toFloat() / bmp.height

    Column(Modifier.fillMaxSize().background(Color.Black)) {
        Row(Modifier.fillMaxWidth().background(Liber.surface).padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onCancel) { Text("CANCEL") }
            Text("Tap what to hide", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            // Hands back a copy of the list, so later edits to boxes do not change what the caller
            // got, though the FloatArrays inside are shared. DONE stays disabled until at least
            // one square exists.
            TextButton(onClick = { onDone(boxes.toList()) }, enabled = boxes.isNotEmpty()) {
                Text("DONE", color = if (boxes.isNotEmpty()) Liber.rose else Liber.muted,
                    fontWeight = FontWeight.Bold)
            }
        }
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            // Sizes the box to the bitmap's aspect. For example, a 400×800 dp area and a 1920×1080
            // frame (aspect about 1.78) give fitWidth, so the box is 400 dp wide and about 225 dp
            // high. As a result, FillBounds below does not stretch the image, and tap fractions
            // match fractions of the bitmap.
            val fitWidth = maxWidth / maxHeight < aspect
            val w = if (fitWidth) maxWidth else maxHeight * aspect
            val h = if (fitWidth) maxWidth / aspect else maxHeight
            // Keyed on Unit, so the gesture handler is set up once. It still sees the current
            // squares and size because it reads the state objects rather than copied values.
            Box(Modifier.width(w).height(h).pointerInput(Unit) {
                detectTapGestures { p ->
                    val area = this@pointerInput.size
                    // Tap position as a fraction of the box, from 0 to 1 on each axis.
                    val x = p.x / area.width
                    val y = p.y / area.height
                    // A tap inside an existing square, edges included, removes the first match
                    // instead of adding a new square.
                    val hit = boxes.indexOfFirst { x in it[0]..(it[0] + it[2]) && y in it[1]..(it[1] + it[3]) }
                    if (hit >= 0) {
                        boxes.removeAt(hit)
                    } else {
                        // Square of the chosen fraction of the shorter side, as [x, y, width, height] in 0..1.
                        val side = size.value * minOf(area.width, area.height)
                        // The square has the same pixel size on both axes but different fractions.
                        // For example, on a 400×225 px box at size 0.18, side is 40.5 px, so hw is
                        // about 0.051 and hh is 0.09.
                        val hw = side / 2 / area.width
                        val hh = side / 2 / area.height
                        // Edges are clamped, not shifted. A tap at x = 0.02 in the example above
                        // gives l = 0 and a width of about 0.071, so squares near a border come
                        // out smaller.
                        val l = (x - hw).coerceAtLeast(0f)
                        val t = (y - hh).coerceAtLeast(0f)
                        boxes.add(floatArrayOf(l, t, (x + hw).coerceAtMost(1f) - l, (y + hh).coerceAtMost(1f) - t))
                    }
                }
            }) {
                Image(bmp.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
                // Outlines are drawn from the same fractions scaled to the box's pixel size, so
                // they line up with where the user tapped.
                Canvas(Modifier.fillMaxSize()) {
                    val area = this.size
                    boxes.forEach { b ->
                        drawRect(Liber.rose, topLeft = Offset(b[0] * area.width, b[1] * area.height),
                            size = Size(b[2] * area.width, b[3] * area.height),
                            style = Stroke(2.dp.toPx()))
                    }
                }
            }
        }

        Row(Modifier.fillMaxWidth().background(Liber.surface).padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Size:", color = Liber.muted)
            // Each chip compares the float with these same literals, so exactly one chip shows as
            // selected.
            listOf("S" to 0.10f, "M" to 0.18f, "L" to 0.30f).forEach { (label, frac) ->
                Chip(label, size.value == frac, { size.value = frac })
            }
            Text("Tap a square again to remove it", color = Liber.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Profile/cover hide-more: open the saved photo to mark extra things
 *  (tattoo, sign…) to pixelate, then send those marks. */
@Composable
fun ProfilePhotoHideMore(vm: AppViewModel, which: String, url: String, onDone: (refresh: Boolean) -> Unit) {
    val scope = rememberCoroutineScope()
    // Stays null until loading finishes. Null shows the "Opening the photo…" screen.
    var bmp by remember { mutableStateOf<Bitmap?>(null) }
    var working by remember { mutableStateOf(false) }
    // Keyed on url, so a new url loads again. If loading yields null, the user gets a toast and
    // the screen closes without a refresh.
    LaunchedEffect(url) {
        bmp = withContext(Dispatchers.IO) { loadProfilePhoto(vm, url) }
        if (bmp == null) { vm.setToast("Could not open the photo"); onDone(false) }
    }
    val source = bmp
    if (source == null || working) {
        Box(modifier = Modifier.fillMaxSize().background(Liber.surface), contentAlignment = Alignment.Center) {
            Text(if (working) "Hiding the areas…" else "Opening the photo…", color = Liber.muted)
        }
        return
    }
    AreaPicker(source, { onDone(false) }) { boxes ->
        if (boxes.isEmpty()) { onDone(false); return@AreaPicker }
        // Shows the "Hiding the areas…" screen in place of the picker until the request ends.
        working = true
        scope.launch {
            try {
                // Each square is sent as a list of four floats, [left, top, width, height], each
                // from 0 to 1.
                vm.api.hideProfilePhotoAreas(which, boxes.map { it.toList() })
                vm.setToast("Areas hidden")
                onDone(true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Cleared before the screen closes, so the picker would be shown again if this
                // composable stayed on screen.
                working = false
                vm.setToast("Could not hide the areas")
                onDone(false)
            }
        }
    }
}

/** First check of a new profile/cover photo: pixelate faces on the PHONE and
 *  show the review; SAVE stores the already-pixelated photo. */
@Composable
fun ProfilePhotoReview(vm: AppViewModel, which: String, uri: Uri, onDone: (refresh: Boolean) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // A SnapshotStateList, so the photo swaps PhotoReview makes in place trigger recomposition.
    // Null until PhoneBlur finishes.
    val photos = remember { mutableStateOf<SnapshotStateList<ByteArray>?>(null) }
    // A non-null status shows a message screen instead of the review: progress text while
    // pixelating, or "Uploading…" while saving. Null shows the review.
    val status = remember { mutableStateOf<String?>("Pixelating faces on your phone…") }

    LaunchedEffect(uri) {
        try {
            // Falls back to "LIGHT" and a darkness of 40, which is passed as 0.4. The callback
            // streams progress text into status, and the second value of the returned pair is
            // ignored.
            val (pixelated, _) = PhoneBlur.photos(ctx, listOf(uri), vm.me?.pixelLevel ?: "LIGHT",
                (vm.me?.faceDarkness ?: 40) / 100f) { status.value = it }
            photos.value = mutableStateListOf<ByteArray>().apply { addAll(pixelated) }
            status.value = null
        } catch (e: CancellationException) {
            // Leaving the screen is no failure: no toast, and onDone is not called.
            throw e
        } catch (e: Exception) {
            vm.setToast("Could not read the photo")
            // The user gets a toast and the screen closes without a refresh. status keeps its last
            // text until then.
            onDone(false)
        }
    }

    val shown = photos.value
    val label = status.value
    // First wait screen, before pixelation finishes. It shows the progress text, or "…" if there
    // is none.
    if (shown == null) {
        Box(modifier = Modifier.fillMaxSize().background(Liber.surface), contentAlignment = Alignment.Center) {
            Text(label ?: "…", color = Liber.muted)
        }
        return
    }
    // Second wait screen, used once photos exist, for example while uploading.
    if (label != null) {
        Box(modifier = Modifier.fillMaxSize().background(Liber.surface), contentAlignment = Alignment.Center) {
            Text(label, color = Liber.muted)
        }
        return
    }
    PhotoReview(
        vm,
        photos = shown,
        title = if (which == "avatar") "Check your profile photo" else "Check your cover photo",
        postLabel = "SAVE",
        onBack = { onDone(false) },
        onPost = {
            status.value = "Uploading…"
            scope.launch {
                try {
                    // Only shown[0] is uploaded, with any areas PhotoReview has swapped into it.
                    vm.api.uploadProfilePhoto(which, shown[0])
                    vm.setToast("Photo updated")
                    onDone(true)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Clearing status brings the review back, so the user can press SAVE again.
                    status.value = null
                    vm.setToast("Could not save the photo")
                }
            }
        }
    )
}
