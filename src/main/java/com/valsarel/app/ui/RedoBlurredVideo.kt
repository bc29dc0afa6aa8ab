/*
 * Re-encodes the video from the source uri through PhoneBlur.video. The user's new boxes are added
 * to the stored hidden areas first, so earlier boxes are kept. On success the new video replaces
 * the one under review.
 */
package com.valsarel.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valsarel.app.AppViewModel
import com.valsarel.app.device.PhoneBlur

/** Blur the video again from the source uri with the extra user boxes added. */
suspend fun redoBlurredVideo(
    hiddenAreas: SnapshotStateList<FloatArray>,
    boxes: List<FloatArray>,
    ctx: Context,
    uri: Uri,
    vm: AppViewModel,
    prep: PhoneBlur.PreparedVideo,
    size: MutableState<Long>,
    phoneStep: MutableState<String?>,
    reviewReel: MutableState<PhoneBlur.PreparedVideo?>,
) {
    // This runs before the snapshot below, so this run and any later run include these boxes.
    hiddenAreas.addAll(boxes)
    val sizeCap = size.value
    // Defaults are LIGHT for the level and 40 for darkness, which becomes 0.4 below.
    val phoneLevel = vm.me?.pixelLevel ?: "LIGHT"
    val userBoxes = hiddenAreas.toList()
    val adjusted = PhoneBlur.video(
        ctx,
        uri,
        sizeCap,
        phoneLevel,
        REEL_MAX_SECONDS,
        userBoxes,
        (vm.me?.faceDarkness ?: 40) / 100f
    ) { pct -> phoneStep.value = "Hiding the areas\u2026 " + pct + "%" }
    // The progress text is cleared whether or not the phone blurred the video.
    phoneStep.value = null
    if (adjusted.deviceBlurred) {
        // The old video is cleaned up only after the new one succeeds. On failure it stays under
        // review.
        prep.cleanUp()
        reviewReel.value = adjusted
    } else {
        vm.setToast("Could not redo the video on this phone")
    }
}
