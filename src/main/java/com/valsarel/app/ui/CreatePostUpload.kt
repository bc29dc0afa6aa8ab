/*
 * Sends a photo post whose images were already blurred on the phone, then hands the result on to
 * finishCreatePost. Only the phoneBlurred bytes, the caption, the tag ids and the extras reach
 * createPost. The picked URIs, the hidden boxes and the review state are not uploaded; they are
 * only passed through.
 */
package com.valsarel.app.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.MiniProfile
import com.valsarel.app.device.PhoneBlur

/** Upload the blurred photos and finish the post. */
suspend fun uploadPost(
    model: AppViewModel,
    picked: SnapshotStateList<Uri>,
    tags: SnapshotStateList<MiniProfile>,
    hidden: SnapshotStateList<FloatArray>,
    onPosted: (String) -> Unit,
    video: MutableState<Uri?>,
    caption: MutableState<String>,
    feeling: MutableState<String>,
    location: MutableState<String>,
    music: MutableState<String>,
    videoLink: MutableState<String>,
    reviewPhotos: MutableState<SnapshotStateList<ByteArray>>,
    reviewVideo: MutableState<PhoneBlur.PreparedVideo?>,
    phoneStep: MutableState<String?>,
    blurFaces: MutableState<Boolean>,
    phoneBlurred: SnapshotStateList<ByteArray>,
) {
    // phoneStep is set before the suspending call so that anything watching that state sees this
    // step while createPost runs.
    phoneStep.value = "Uploading…"
    // The photos were already blurred on the phone, so the post is sent as device-blurred.
    var post = model.api.createPost(
        caption = caption.value,
        photos = phoneBlurred.toList(),
        tags = tags.map { it.id },
        extras = createPostExtras(location, music, feeling, blurFaces, videoLink, deviceBlurred = true, deviceProtected = true),
    )
    // If createPost throws, this call is never reached and phoneStep keeps the uploading text;
    // otherwise the returned post goes on with every form field and a final true.
    finishCreatePost(model, picked, tags, hidden, onPosted, video, caption,
        feeling, location, music, videoLink, reviewPhotos, reviewVideo, post, true)
}
