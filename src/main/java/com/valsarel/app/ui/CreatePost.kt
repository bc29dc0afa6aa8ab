/*
 * Creating a post: photos, one video (up to 10 minutes), text, or a Facebook/Instagram video link,
 * with caption, tags, feeling, location and music. Faces in photos and videos are pixelated on the
 * phone first and shown for review (hide more areas there); turning that off asks once more. Photos
 * and videos then wait in the publish preview; text and links go out at once.
 */
package com.valsarel.app.ui

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.CreatePostResult
import com.valsarel.app.data.MiniProfile
import com.valsarel.app.data.PostExtras
import com.valsarel.app.device.PhoneBlur
import com.valsarel.app.ui.theme.Liber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows one of three views from the same state. The photo review shows while reviewPhotos is
 * non-empty, the video review while a prepared video and its source both exist, and the form
 * otherwise. The reviews return early so the form is not drawn under them.
 */
@Composable
fun CreatePostScreen(vm: AppViewModel, onBack: () -> Unit, onPosted: (String?) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Photos and video exclude each other: picking photos clears the video, and picking a video
    // clears the photos.
    val picked = remember { mutableStateListOf<Uri>() }
    val video = remember { mutableStateOf<Uri?>(null) }
    val tags = remember { mutableStateListOf<MiniProfile>() }
    // Extra areas the member hid on the video review. They are passed again each time the video is
    // pixelated.
    val hidden = remember { mutableStateListOf<FloatArray>() }
    val caption = remember { mutableStateOf("") }
    val feeling = remember { mutableStateOf("") }
    val location = remember { mutableStateOf("") }
    val music = remember { mutableStateOf("") }
    val videoLink = remember { mutableStateOf("") }
    val blurFaces = remember { mutableStateOf(true) }
    val confirmNoBlur = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val phoneStep = remember { mutableStateOf<String?>(null) }
    // A state holding a list. Replacing it with a new empty list is how the photo review is left
    // and the form comes back.
    val reviewPhotos = remember { mutableStateOf(mutableStateListOf<ByteArray>()) }
    // Non-null while a phone-pixelated video waits for review; cleared after cleanUp on back or
    // after posting.
    val reviewVideo = remember { mutableStateOf<PhoneBlur.PreparedVideo?>(null) }
    val videoSize = remember { mutableStateOf(0L) }
    val videoInfo = remember { mutableStateOf("") }
    val videoProblem = remember { mutableStateOf<String?>(null) }
    // Without a profile value the level is "LIGHT" and the darkness is 40, which becomes 0.4f; 75
    // would become 0.75f.
    val level = vm.me?.pixelLevel ?: "LIGHT"
    val dark = (vm.me?.faceDarkness ?: 40) / 100f

    // Up to ten images. A cancelled picker returns an empty list and keeps the earlier pick.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(10)) { uris ->
        if (uris.isNotEmpty()) { picked.clear(); picked.addAll(uris); video.value = null }
    }
    // A new video resets its info and problem before VideoInfoLoader fills them, so the share
    // check waits for the new video's details.
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            picked.clear(); video.value = uri; videoProblem.value = null; videoInfo.value = ""
            scope.launch { VideoInfoLoader(ctx, uri, videoSize, videoInfo, videoProblem).load() }
        }
    }

    // Sends what the phone could not (or was told not to) pixelate; the server's review takes it from there.
    fun send(photos: List<ByteArray>?) = scope.launch {
        // Sends with deviceBlurred false: this path carries media the phone did not pixelate, or
        // no media at all.
        busy.value = true
        try {
            val extras = createPostExtras(location, music, feeling, blurFaces, videoLink, deviceBlurred = false, deviceProtected = false)
            val uri = video.value
            phoneStep.value = "Uploading…"
            // A video goes up from its uri at the recorded size. Photos is null for a text or link
            // post, and orEmpty sends no images.
            val post = if (uri != null) vm.api.createVideoPost(caption.value, uriBody(ctx, uri, videoSize.value), tags.map { it.id }, extras)
            else vm.api.createPost(caption.value, photos.orEmpty(), tags.map { it.id }, extras)
            // The media flag is true when photo bytes or a video went out, so a text-only post
            // clears only the text fields and tags.
            finishCreatePost(vm, picked, tags, hidden, onPosted, video, caption, feeling, location, music, videoLink,
                reviewPhotos, reviewVideo, post, photos != null || uri != null)
        } catch (e: ApiException) {
            vm.setToast(e.message)
        } finally {
            busy.value = false; phoneStep.value = null
        }
    }

    // Picks the path for what was chosen and whether faces should be pixelated on the phone first.
    fun share() = scope.launch {
        val uri = video.value
        when {
            // Nothing picked: a caption or link post goes out straight away.
            picked.isEmpty() && uri == null -> send(null)
            // Blur off: photos are read in full and sent as they are. A video is uploaded from its
            // uri, so send gets null.
            !blurFaces.value -> send(if (uri == null) picked.map { readBytes(ctx, it) } else null)
            uri == null -> {
                busy.value = true
                // The progress callback writes each step into phoneStep, which the banner shows.
                val (photos, ok) = PhoneBlur.photos(ctx, picked.toList(), level, dark) { phoneStep.value = it }
                // Busy is cleared before review or send; send sets it again for its own upload.
                phoneStep.value = null; busy.value = false
                // When the phone pixelated the photos they go to review; otherwise the returned
                // photos are sent and the server's review handles them.
                if (ok) reviewPhotos.value = mutableStateListOf(*photos.toTypedArray()) else send(photos)
            }
            else -> {
                busy.value = true
                // Passes 600 where doShare passes REEL_MAX_SECONDS, together with a copy of the
                // current hidden areas.
                val prep = PhoneBlur.video(ctx, uri, videoSize.value, level, 600, hidden.toList(), dark) { phoneStep.value = "Pixelating faces on your phone… $it%" }
                phoneStep.value = null; busy.value = false
                // If the phone did not pixelate the video, send(null) uploads the original from
                // its uri.
                if (prep.deviceBlurred) reviewVideo.value = prep else send(null)
            }
        }
    }

    // Back replaces the review list with an empty one, which returns to the form with the picks
    // still there.
    if (reviewPhotos.value.isNotEmpty()) {
        val post = PostReviewedPhotos(vm, reviewPhotos.value, tags, phoneStep, caption, location, music, feeling, blurFaces,
            videoLink, picked, hidden, onPosted, video, reviewPhotos, reviewVideo, scope, busy)
        // The busy check stops a second tap from starting a second upload.
        PhotoReview(vm, reviewPhotos.value, onBack = { reviewPhotos.value = mutableStateListOf() }) { if (!busy.value) post() }
        return
    }
    val prepared = reviewVideo.value
    val source = video.value
    if (prepared != null && source != null) {
        val hide = HideMoreVideoAreas(source, hidden, ctx, vm, prepared, videoSize, phoneStep, reviewVideo, scope, busy)
        val post = PostReviewedVideo(vm, prepared, tags, phoneStep, caption, location, music, feeling, blurFaces,
            videoLink, picked, hidden, onPosted, video, reviewPhotos, reviewVideo, scope, busy)
        // Back deletes the prepared files through cleanUp and returns to the form. New hidden
        // areas go to hideMoreVideoAreas, which pixelates the video again.
        VideoReview(prepared.temp!!, phoneStep.value, { prepared.cleanUp(); reviewVideo.value = null }, { hide(it) }) { post() }
        return
    }

    // An empty link passes; a non-empty one must look like a video link.
    val link = videoLink.value.trim()
    val linkOk = link.isEmpty() || looksLikeVideoLink(link)
    // Example: a caption alone is ready; a picked video whose info has not loaded, or that has a
    // problem, is not ready.
    val ready = !busy.value && linkOk && (source == null || (videoInfo.value.isNotEmpty() && videoProblem.value == null)) &&
        (picked.isNotEmpty() || source != null || link.isNotEmpty() || caption.value.isNotBlank())
    // Confirming skips the question and shares; the other button goes through BlurFacesButton with
    // the same two states.
    if (confirmNoBlur.value) AlertDialog(
        onDismissRequest = { confirmNoBlur.value = false },
        title = { Text("Share without blurring faces?") },
        text = { Text("Everyone who sees this post will see the faces in it. You can still ask us to blur them later from the ⋯ menu.") },
        confirmButton = { TextButton(onClick = { confirmNoBlur.value = false; share() }) { Text("Share anyway") } },
        dismissButton = { BlurFacesButton(confirmNoBlur, blurFaces) },
    )
    Column(Modifier.fillMaxSize().background(Liber.surface).imePadding()) {
        TopBar("Create post", onBack) {
            // The extra question appears only when blur is off and photos or a video are picked;
            // text posts share at once.
            TextButton(enabled = ready, onClick = {
                if (!blurFaces.value && (picked.isNotEmpty() || source != null)) confirmNoBlur.value = true else share()
            }) { ShareLabel(ready, busy) }
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Shown while a phone step or the upload runs.
            phoneStep.value?.let { Banner("$it – keep the app open; the original with faces never leaves your phone.", Liber.rose) }
            Field(caption.value, { caption.value = it.take(2200) }, "What's on your mind?", singleLine = false, minLines = 3)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GhostButton("🖼  Photos", Modifier.weight(1f)) {
                    photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }
                GhostButton("🎬  Video", Modifier.weight(1f)) {
                    videoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
                }
            }
            if (picked.isNotEmpty()) LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // items over the Uri list, from the lazy items extension imported above.
                items(picked) { NetImage(it, "Picked photo", Modifier.size(96.dp)) }
            }
            if (source != null) {
                Text("🎬 Video" + videoInfo.value.let { if (it.isEmpty()) "" else " · $it" }, color = Liber.text)
                videoProblem.value?.let { Banner(it, Liber.danger) }
            }
            Field(videoLink.value, { videoLink.value = it.take(500) }, "Facebook or Instagram video link (optional)")
            if (!linkOk) Text("Paste a link to a Facebook or Instagram video.", color = Liber.danger)
            TagPicker(vm, tags)
            Field(feeling.value, { feeling.value = it.take(60) }, "😊 Feeling, optional")
            Field(location.value, { location.value = it.take(80) }, "📍 Location, optional")
            Field(music.value, { music.value = it.take(100) }, "🎵 Music (song – artist), optional")
            // The blur switch and its note show only when there is media to pixelate.
            if (picked.isNotEmpty() || source != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Pixelate faces on my phone", Modifier.weight(1f), color = Liber.text)
                    Switch(blurFaces.value, { blurFaces.value = it })
                }
                Banner(if (blurFaces.value) "Every face is pixelated on your phone before anything is sent. You check the result and can hide more areas. Location and camera details are removed."
                    else "Faces will NOT be blurred. You can still ask us to blur them later from the ⋯ menu.", if (blurFaces.value) Liber.rose else Liber.warn)
            }
        }
    }
}

/** The optional fields and blur flags of a post, as the form holds them. */
internal fun createPostExtras(
    location: MutableState<String>, music: MutableState<String>, feeling: MutableState<String>, blurFaces: MutableState<Boolean>,
    videoLink: MutableState<String>, deviceBlurred: Boolean, deviceProtected: Boolean,
) = PostExtras(location.value, music.value, feeling.value, noBlur = !blurFaces.value, deviceBlurred = deviceBlurred,
    reviewed = deviceProtected, videoLink = videoLink.value)

/** Empties the form after a post went out ([media]: photos or a video were sent) and hands its id on. */
internal fun finishCreatePost(
    model: AppViewModel, picked: SnapshotStateList<Uri>, tags: SnapshotStateList<MiniProfile>, hidden: SnapshotStateList<FloatArray>,
    onPosted: (String) -> Unit, video: MutableState<Uri?>, caption: MutableState<String>, feeling: MutableState<String>,
    location: MutableState<String>, music: MutableState<String>, videoLink: MutableState<String>,
    reviewPhotos: MutableState<SnapshotStateList<ByteArray>>, reviewVideo: MutableState<PhoneBlur.PreparedVideo?>,
    post: CreatePostResult, media: Boolean,
) {
    // Media state is dropped only when media went out. The prepared video's files are cleaned up
    // before its reference is cleared.
    if (media) {
        picked.clear(); hidden.clear(); video.value = null
        reviewVideo.value?.cleanUp(); reviewVideo.value = null
        reviewPhotos.value = mutableStateListOf()
    }
    tags.clear()
    // Caption, feeling, location, music and link are cleared for every post, media or not.
    for (field in listOf(caption, feeling, location, music, videoLink)) field.value = ""
    // Shows the server's message, or "Posted" when it gives none.
    model.setToast(post.message ?: "Posted")
    onPosted(post.postId)
}

/** A video's length in ms; 0 when it can't be read. */
internal fun videoDurationMs(ctx: Context, uri: Uri): Long {
    // Released in finally on every path. A read error or a missing or non-numeric duration gives
    // 0.
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(ctx, uri)
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
    } catch (_: Exception) {
        0L
    } finally {
        retriever.release()
    }
}

/** POST on the photo review: uploads the phone-pixelated photos. */
internal fun postReviewedPhotos(
    vm: AppViewModel, phoneBlurred: SnapshotStateList<ByteArray>, tags: SnapshotStateList<MiniProfile>, phoneStep: MutableState<String?>,
    caption: MutableState<String>, location: MutableState<String>, music: MutableState<String>, feeling: MutableState<String>,
    blurFaces: MutableState<Boolean>, videoLink: MutableState<String>, picked: SnapshotStateList<Uri>, hidden: SnapshotStateList<FloatArray>,
    onPosted: (String) -> Unit, video: MutableState<Uri?>, reviewPhotos: MutableState<SnapshotStateList<ByteArray>>,
    reviewVideo: MutableState<PhoneBlur.PreparedVideo?>, scope: CoroutineScope, busy: MutableState<Boolean>,
) = uploading(vm, scope, busy, phoneStep) {
    // Runs inside uploading, so busy, refusal toasts and clearing the step text are handled there.
    uploadPost(vm, picked, tags, hidden, onPosted, video, caption, feeling, location, music, videoLink,
        reviewPhotos, reviewVideo, phoneStep, blurFaces, phoneBlurred)
}

/** POST on the video review: uploads the phone-pixelated video. */
internal fun postReviewedVideo(
    vm: AppViewModel, prepared: PhoneBlur.PreparedVideo, tags: SnapshotStateList<MiniProfile>, phoneStep: MutableState<String?>,
    caption: MutableState<String>, location: MutableState<String>, music: MutableState<String>, feeling: MutableState<String>,
    blurFaces: MutableState<Boolean>, videoLink: MutableState<String>, picked: SnapshotStateList<Uri>, hidden: SnapshotStateList<FloatArray>,
    onPosted: (String) -> Unit, video: MutableState<Uri?>, reviewPhotos: MutableState<SnapshotStateList<ByteArray>>,
    reviewVideo: MutableState<PhoneBlur.PreparedVideo?>, scope: CoroutineScope, busy: MutableState<Boolean>,
) = uploading(vm, scope, busy, phoneStep) {
    // Wrapped the same way as the photo upload, so an ApiException shows as a toast and the review
    // stays open.
    uploadVideoPost(vm, prepared, tags, phoneStep, caption, location, music, feeling, blurFaces,
        videoLink, picked, hidden, onPosted, video, reviewPhotos, reviewVideo)
}

/** "Hide an area" on the video review: pixelates the video again with the new boxes too. */
internal fun hideMoreVideoAreas(
    video: Uri, hidden: SnapshotStateList<FloatArray>, ctx: Context, vm: AppViewModel, prepared: PhoneBlur.PreparedVideo,
    videoSize: MutableState<Long>, phoneStep: MutableState<String?>, reviewVideo: MutableState<PhoneBlur.PreparedVideo?>,
    scope: CoroutineScope, busy: MutableState<Boolean>, boxes: List<FloatArray>,
) = uploading(vm, scope, busy, phoneStep) {
    // Also wrapped in uploading, so busy is set while the video is pixelated again.
    redoVideoBlur(hidden, boxes, ctx, video, vm, prepared, videoSize, phoneStep, reviewVideo)
}

/** Runs [work] with [busy] set; a refusal from the server is shown and the step text goes. */
private fun uploading(vm: AppViewModel, scope: CoroutineScope, busy: MutableState<Boolean>, phoneStep: MutableState<String?>, work: suspend () -> Unit) =
    scope.launch {
        // Set inside the coroutine, so busy turns true only once the launched work starts.
        busy.value = true
        try {
            work()
        } catch (e: ApiException) {
            vm.setToast(e.message)
        } finally {
            // Runs after success, refusal or cancellation alike, so the button and banner always
            // reset.
            busy.value = false; phoneStep.value = null
        }
    }

/** "Hide an area" on the reel review: pixelates the reel again with the new boxes too. */
internal fun applyHiddenAreas(
    uri: Uri, scope: CoroutineScope, list: SnapshotStateList<FloatArray>, context: Context, model: AppViewModel, video: PhoneBlur.PreparedVideo,
    size: MutableState<Long>, phoneStep: MutableState<String?>, reviewReel: MutableState<PhoneBlur.PreparedVideo?>, boxes: List<FloatArray>,
) {
    // Launches redoBlurredVideo directly, without the busy flag or the toast handling that
    // uploading adds.
    scope.launch { redoBlurredVideo(list, boxes, context, uri, model, video, size, phoneStep, reviewReel) }
}

/**
 * Shares the picked reel: pixelated on the phone it goes to review first ([reviewReel]); otherwise
 * (blur off, or the phone could not do it) it is uploaded as it is and opens its preview.
 */
internal fun doShare(
    scope: CoroutineScope, picked: MutableState<Uri?>, busy: MutableState<Boolean>, context: Context,
    model: AppViewModel, tags: SnapshotStateList<MiniProfile>, onUploaded: (String) -> Unit,
    blurFaces: MutableState<Boolean>, size: MutableState<Long>, phoneStep: MutableState<String?>, reviewReel: MutableState<PhoneBlur.PreparedVideo?>,
    caption: MutableState<String>, location: MutableState<String>, music: MutableState<String>,
) {
    // Without a picked reel nothing happens.
    val uri = picked.value ?: return
    scope.launch {
        busy.value = true
        try {
            // With blur on, the reel is pixelated on the phone with no hidden areas yet; with blur
            // off, it is uploaded from its uri.
            val body = if (blurFaces.value) {
                val prep = PhoneBlur.video(context, uri, size.value, model.me?.pixelLevel ?: "LIGHT", REEL_MAX_SECONDS, emptyList(),
                    (model.me?.faceDarkness ?: 40) / 100f) { phoneStep.value = "Pixelating faces on your phone… $it%" }
                // A reel the phone pixelated goes to review. The return still runs finally, so
                // busy and the step text are cleared before the review shows.
                if (prep.deviceBlurred) { reviewReel.value = prep; return@launch }
                // When the phone did not pixelate the reel, the body PhoneBlur prepared is
                // uploaded instead.
                prep.body
            } else uriBody(context, uri, size.value)
            phoneStep.value = "Uploading…"
            // Only location, music and the blur choice go along as extras; feeling and a video
            // link are not sent for a reel.
            val result = model.api.createReel(caption.value, body, tags.map { it.id },
                PostExtras(location.value, music.value, noBlur = !blurFaces.value))
            // Shows the server's message or "Uploaded", then passes the new post id on.
            model.setToast(result.message ?: "Uploaded")
            onUploaded(result.postId)
        } catch (e: ApiException) {
            model.setToast(e.message)
        } finally {
            busy.value = false; phoneStep.value = null
        }
    }
}
