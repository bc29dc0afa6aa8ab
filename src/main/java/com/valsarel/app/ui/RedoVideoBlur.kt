/*
 * Re-runs PhoneBlur.video over the current boxes during review. A device-blurred result replaces
 * the previous prepared video; any other result only shows a toast.
 */
package com.valsarel.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valsarel.app.AppViewModel
import com.valsarel.app.device.PhoneBlur

/** Re-do the video blur over the current boxes (review step). */
suspend fun redoVideoBlur(
    hidden: SnapshotStateList<FloatArray>,
    hiddenNow: List<FloatArray>,
    context: Context,
    video: Uri,
    model: AppViewModel,
    previous: PhoneBlur.PreparedVideo,
    videoSize: MutableState<Long>,
    phoneStep: MutableState<String?>,
    reviewVideo: MutableState<PhoneBlur.PreparedVideo?>,
) {
    // hiddenNow is appended, not swapped in, so boxes already in hidden are kept and blurred
    // again.
    hidden.addAll(hiddenNow)
    // Without a profile, the level falls back to LIGHT and the darkness to 40, which becomes 0.4f.
    val prepared = PhoneBlur.video(context, video,
        videoSize.value, model.me?.pixelLevel ?: "LIGHT", 600, hidden.toList(),
        (model.me?.faceDarkness ?: 40) / 100f
    ) { p -> phoneStep.value = "Hiding the areas… $p%" }
    if (prepared.deviceBlurred) {
        // previous is cleaned up only on success; on failure reviewVideo still holds it.
        previous.cleanUp()
        reviewVideo.value = prepared
    } else model.setToast("Could not redo the video on this phone")
}
