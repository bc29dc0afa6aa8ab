/*
 * Uploads the prepared video body through the api, with the caption, tag ids and extras. Then it
 * cleans up and shows the server's message. phoneStep shows progress during the call and is
 * cleared in every outcome.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.MiniProfile
import com.valsarel.app.data.PostExtras
import com.valsarel.app.device.PhoneBlur

/** Send the prepared video to the server and finish the flow. */
suspend fun uploadReel(
    vm: AppViewModel,
    prep: PhoneBlur.PreparedVideo,
    tags: SnapshotStateList<MiniProfile>,
    onUploaded: (String) -> Unit,
    phoneStep: MutableState<String?>,
    caption: MutableState<String>,
    location: MutableState<String>,
    music: MutableState<String>,
    reviewReel: MutableState<PhoneBlur.PreparedVideo?>,
) {
    try {
        phoneStep.value = "Uploading\u2026"
        // deviceBlurred is sent as true on every upload from here.
        val result = vm.api.createReel(
            caption.value,
            prep.body,
            tags.map { it.id },
            PostExtras(
                location.value,
                music.value,
                deviceBlurred = true
            )
        )
        // This is reached only when createReel returns. On an ApiException, the video and the
        // review state stay in place.
        prep.cleanUp()
        reviewReel.value = null
        // Falls back to "Posted" when the server sends no message.
        vm.setToast(result.message ?: "Posted")
        onUploaded(result.postId)
    } catch (ae: ApiException) {
        // Only ApiException is caught here. Other exceptions still propagate, after finally clears
        // phoneStep.
        vm.setToast(ae.message)
    } finally {
        phoneStep.value = null
    }
}
