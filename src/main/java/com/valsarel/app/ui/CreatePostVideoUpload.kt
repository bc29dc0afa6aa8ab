/*
 * Sends a video post from a video that PhoneBlur has already prepared, then hands the result on to
 * finishCreatePost. Only prepared.body is uploaded, together with the caption, the tag ids and the
 * extras. The picked, hidden and video arguments are not sent; they are only passed through.
 */
package com.valsarel.app.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.MiniProfile
import com.valsarel.app.device.PhoneBlur
import okhttp3.RequestBody

/** Upload the (already blurred) video and finish the post. */
suspend fun uploadVideoPost(
    model: AppViewModel,
    prepared: PhoneBlur.PreparedVideo,
    tags: SnapshotStateList<MiniProfile>,
    phoneStep: MutableState<String?>,
    caption: MutableState<String>,
    location: MutableState<String>,
    music: MutableState<String>,
    feeling: MutableState<String>,
    blurFaces: MutableState<Boolean>,
    videoLink: MutableState<String>,
    picked: SnapshotStateList<Uri>,
    hidden: SnapshotStateList<FloatArray>,
    onPosted: (String) -> Unit,
    video: MutableState<Uri?>,
    reviewPhotos: MutableState<SnapshotStateList<ByteArray>>,
    reviewVideo: MutableState<PhoneBlur.PreparedVideo?>,
) {
    // phoneStep is set before the suspending upload so that observers of that state see this step
    // while createVideoPost runs.
    phoneStep.value = "Uploading…"
    // The video was already blurred on the phone, so the post is sent as device-blurred.
    val blurredVideo: RequestBody = prepared.body
    // Each tag is reduced to its id, so a tag list of three profiles sends three ids.
    var post = model.api.createVideoPost(
        caption = caption.value,
        video = blurredVideo,
        tags = tags.map { it.id },
        extras = createPostExtras(location, music, feeling, blurFaces, videoLink, deviceBlurred = true, deviceProtected = true),
    )
    // The arguments are in the same order as in uploadPost's call, so both paths end in the same
    // way. An exception from createVideoPost skips this call.
    finishCreatePost(model, picked, tags, hidden, onPosted, video, caption,
        feeling, location, music, videoLink, reviewPhotos, reviewVideo, post, true)
}
