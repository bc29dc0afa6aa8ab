/*
 * Shows the preview of a post after upload and lets the user publish it, discard it, or open the
 * editor that hides more areas. PublishPreviewScreen loads the post by id and polls it while the
 * server is still processing. The post's status string then decides which banner appears, whether
 * the progress row shows, which controls each media item gets, and whether Publish is enabled.
 * Photos are drawn with NetImage. Videos are drawn by PreviewVideo, which owns an ExoPlayer for as
 * long as it stays in composition. Publish and delete go through vm.run, and its onOk callback
 * navigates back.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.MediaItem
import com.valsarel.app.data.PostItem
import com.valsarel.app.ui.theme.Liber
import kotlinx.coroutines.delay

@Composable
fun PublishPreviewScreen(vm: AppViewModel, postId: String, open: (Route) -> Unit, onBack: () -> Unit) {
    // Stays null until the first load succeeds. A failure before any load leaves it null, which
    // also ends the polling loop because a null status is not "PROCESSING".
    var post by remember { mutableStateOf<PostItem?>(null) }
    // Set when Publish is tapped and cleared on failure or success. While it is true the button is
    // disabled, so a second tap cannot send another publish.
    var publishing by remember { mutableStateOf(false) }
    var confirmDiscard by remember { mutableStateOf(false) }
    // The server pixelates the media; poll the post while it is still processing.
    LaunchedEffect(postId) {
        // Keyed on postId, so the loop restarts for a new id and is cancelled when the screen
        // leaves composition.
        while (true) {
            // Only ApiException is caught. It shows a toast and keeps the post last loaded, so a
            // failed poll while it is processing is tried again on the next round.
            post = try { vm.api.post(postId) } catch (e: ApiException) { vm.toast = e.message; post }
            // Polls every 2.5 s while processing. Any other status, including null, ends the loop,
            // so later changes such as a review result are not picked up here.
            if (post?.status == "PROCESSING") delay(2500) else break
        }
    }
    Column(Modifier.fillMaxSize().background(Liber.surface)) {
        TopBar(if (post?.kind == "REEL") "Preview reel" else "Preview post", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Matched as exact strings. An unknown status shows no banner.
            when (post?.status) {
                "PROCESSING" -> {}   // progress is shown by the wheel below
                "READY" -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Banner("Check every face below. Only the face area is pixelated; the rest stays as you shot it. Tap Publish when you are happy.", Liber.ok)
                    post?.faceNote?.let {
                        // Compared by exact text, so any other note gets the warning banner with
                        // the note quoted.
                        if (it == "No face found") Banner("The AI found no face in this photo. If there is one (even small or in the background), tap \"Hide more areas\".", Liber.muted)
                        else Banner("Please look closely: $it. Use \"Hide more areas\" if anything else should be hidden.", Liber.warn)
                    }
                }
                "IN_REVIEW" -> Banner(
                    if (post?.faceNote != null)
                        "⚠ We could not confirm every face automatically (${post?.faceNote}). For your safety it cannot be published until our team has checked it – you will get a notification."
                    else "Sent – it goes live after a quick check.", Liber.warn)
                "REJECTED" -> Banner("Not approved" + (post?.rejectReason?.let { ": $it" } ?: "."), Liber.danger)
                "PUBLISHED" -> Banner("Published.", Liber.ok)
                else -> {}
            }
            // Processing indicator with the highest progress reported by the media.
            if (post == null || post?.status == null || post?.status == "PROCESSING") {
                // Also shown while post is still null, so it doubles as the initial loading
                // indicator.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Liber.rose, strokeWidth = 2.dp)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        // Takes the highest non-null progress across all media, e.g. progresses
                        // [null, 40, 75] give 75. It is null when no item has reported any
                        // progress yet.
                        val pct = post?.media?.mapNotNull { it.progress }?.maxOrNull()
                        Text("Pixelating every face…" + (if (pct != null) " $pct%" else ""), color = Liber.text, style = MaterialTheme.typography.titleMedium)
                        // The message depends first on whether any item is a video, then on
                        // whether progress exists. A video with no progress yet is read as still
                        // queued.
                        Text(if (post?.media?.any { it.kind == "VIDEO" } == true)
                            if (pct == null) "Waiting for its turn – videos are done one at a time."
                            else "Each frame is checked and faces are tracked. You can leave this screen – you get a notification when it is ready."
                            else "This takes a few seconds.", color = Liber.muted)
                        // Converts percent to the 0–1 fraction the indicator expects, e.g. 75
                        // becomes 0.75f.
                        if (pct != null) LinearProgressIndicator({ pct / 100f }, Modifier.fillMaxWidth().padding(top = 6.dp), color = Liber.rose)
                    }
                }
            }

            post?.caption?.let { Text(it, color = Liber.text, style = MaterialTheme.typography.bodyLarge) }
            // Items without a url draw nothing. Only videos that have a url go to the player.
            post?.media?.forEach { m ->
                if (m.kind == "VIDEO" && m.url != null) {
                    PreviewVideo(vm, m.url)
                } else if (m.url != null) {
                    // Width over height, clamped to 0.5–2. For example, 4000×1000 gives 4, which
                    // is clamped to 2f. A missing or zero height falls back to 1f, which avoids
                    // dividing by zero.
                    val imgRatio = if (m.width != null && m.height != null && m.height > 0)
                        (m.width.toFloat() / m.height).coerceIn(0.5f, 2f) else 1f
                    Box {
                        // Tapping the photo opens the viewer with this single url.
                        NetImage(img(vm, m.url), "Pixelated photo", Modifier.fillMaxWidth().aspectRatio(imgRatio).clip(RoundedCornerShape(10.dp)).background(Liber.surfaceHigh).clickable { open(Route.PhotoViewer(listOf(m.url))) }, ContentScale.Fit)
                        // Shortcut over the photo to hide more areas.
                        if (post?.status == "READY" || post?.status == "IN_REVIEW" || post?.status == "PUBLISHED")
                            // Offered for READY, IN_REVIEW and PUBLISHED, and passes the clamped
                            // imgRatio to the editor.
                            Text("✋ Hide more", Modifier.align(Alignment.TopEnd).padding(10.dp).clip(RoundedCornerShape(18.dp)).background(Liber.rose)
                                .clickable { open(Route.HideAreas(postId, m.id, m.url, imgRatio)) }.padding(horizontal = 12.dp, vertical = 7.dp),
                                color = Color.White, fontWeight = FontWeight.Bold)
                    }
                    // Fallback control for areas the auto-detector missed.
                    if (post?.status == "READY" || post?.status == "IN_REVIEW") {
                        GhostButton("🖐  Hide more areas (tap to pixelate)", Modifier.fillMaxWidth(), Liber.rose) {
                            // Builds the ratio without clamping, so 4000×1000 reaches the editor
                            // as 4f here, while the overlay button above passes 2f.
                            open(Route.HideAreas(postId, m.id, m.url, if (m.width != null && m.height != null && m.height > 0) m.width.toFloat() / m.height else 1f))
                        }
                    }
                }
            }
        }
        // Hidden until the post has loaded and once it is published. It is still shown for
        // REJECTED or IN_REVIEW, where only Discard can act.
        if (post != null && post?.status != "PUBLISHED") {
            Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                GhostButton("Discard", Modifier.weight(1f), Liber.danger) { confirmDiscard = true }
                PrimaryButton(if (publishing) "Publishing…" else "Publish", Modifier.weight(2f),
                    enabled = post?.status == "READY" && !publishing) {
                    publishing = true
                    // On success, onOk clears the flag and leaves the screen.
                    vm.run(onOk = { publishing = false; onBack() }) {
                        try {
                            vm.api.publish(postId)
                        } catch (e: Exception) {
                            publishing = false
                            throw e
                        }
                    }
                }
            }
        }
    }
    if (confirmDiscard) {
        // Dismissing or tapping Keep only closes the dialog. Discard closes it first, then deletes
        // the post and navigates back on success.
        AlertDialog(onDismissRequest = { confirmDiscard = false },
            title = { Text("Discard this " + (if (post?.kind == "REEL") "reel" else "post") + "?") },
            text = { Text("Your media will be removed.") },
            confirmButton = { TextButton(onClick = { confirmDiscard = false; vm.run(onOk = onBack) { vm.api.deletePost(postId) } }) { Text("Discard", color = Liber.danger) } },
            dismissButton = { TextButton(onClick = { confirmDiscard = false }) { Text("Keep") } })
    }
}

@Composable
private fun PreviewVideo(vm: AppViewModel, url: String) {
    val ctx = LocalContext.current
    // Built once per composition of this call with no key, so a later different url is not loaded
    // into the existing player. Media is fetched through vm.api.http, loops a single item, and
    // starts as soon as it is prepared.
    val player = remember {
        ExoPlayer.Builder(ctx)
            .setMediaSourceFactory(DefaultMediaSourceFactory(OkHttpDataSource.Factory(vm.api.http)))
            .build().apply { repeatMode = Player.REPEAT_MODE_ONE; setMediaItem(androidx.media3.common.MediaItem.fromUri(vm.api.mediaUrl(url))); prepare(); playWhenReady = true }
    }
    // Releases the player when the preview leaves composition. Without this, decoders and network
    // connections would stay held.
    DisposableEffect(Unit) { onDispose { player.release() } }
    Box(Modifier.fillMaxWidth().height(480.dp).clip(RoundedCornerShape(10.dp)).background(Color.Black)) {
        // The update block reattaches the same player whenever the view is recomposed.
        AndroidView(factory = { PlayerView(it).apply { useController = true; resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT; this.player = player } },
            modifier = Modifier.fillMaxSize(), update = { it.player = player })
    }
}
