/*
 * Packs the posting screen's state, callbacks and coroutine scope into one object that fits
 * wherever a no-argument function returning Any? is expected. Calling it hands every captured
 * value to postReviewedPhotos and returns that call's result. The MutableState and
 * SnapshotStateList fields are passed as the holders themselves, so the callee sees their values
 * at call time, not at construction.
 */
package com.valsarel.app.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.MiniProfile
import com.valsarel.app.device.PhoneBlur
import kotlinx.coroutines.CoroutineScope

/**
 * Unlike PostReviewedVideo, this one carries phoneBlurred and no prepared video.
 */
class PostReviewedPhotos(
    @JvmField val vm: AppViewModel,
    @JvmField val phoneBlurred: SnapshotStateList<ByteArray>,
    @JvmField val tags: SnapshotStateList<MiniProfile>,
    @JvmField val phoneStep: MutableState<String?>,
    @JvmField val caption: MutableState<String>,
    @JvmField val location: MutableState<String>,
    @JvmField val music: MutableState<String>,
    @JvmField val feeling: MutableState<String>,
    @JvmField val blurFaces: MutableState<Boolean>,
    @JvmField val videoLink: MutableState<String>,
    @JvmField val picked: SnapshotStateList<Uri>,
    @JvmField val hidden: SnapshotStateList<FloatArray>,
    @JvmField val onPosted: (String) -> Unit,
    @JvmField val video: MutableState<Uri?>,
    @JvmField val reviewPhotos: MutableState<SnapshotStateList<ByteArray>>,
    @JvmField val reviewVideo: MutableState<PhoneBlur.PreparedVideo?>,
    @JvmField val scope: CoroutineScope,
    @JvmField val busy: MutableState<Boolean>
) : () -> Any? {

    override fun invoke(): Any? {
        // All eighteen fields go by position, so their order here must follow the parameter order
        // of postReviewedPhotos.
        return postReviewedPhotos(vm, phoneBlurred, tags, phoneStep, caption, location, music, feeling, blurFaces,
            videoLink, picked, hidden, onPosted, video, reviewPhotos, reviewVideo, scope, busy)
    }
}
