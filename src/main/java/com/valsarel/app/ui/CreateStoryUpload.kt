/*
 * Reads the image at the Uri and uploads it with the caption and the tagged profile ids. It then
 * toasts the server's message, or a default, and calls onBack. API errors toast their own message,
 * and any other exception toasts a read error.
 */
package com.valsarel.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.MiniProfile

/** Reads the picked image and shares it as a story. */
internal suspend fun createStoryUpload(
    vm: AppViewModel,
    ctx: Context,
    uri: Uri,
    tags: SnapshotStateList<MiniProfile>,
    onBack: () -> Unit,
    caption: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val bytes = readBytes(ctx, uri)
        val res = vm.api.createStory(bytes, caption.value, tags.map { it.id })
        vm.setToast(res.message ?: "Story shared")
        onBack()
    } catch (e: ApiException) {
        vm.setToast(e.message)
    } catch (e: Exception) {
        vm.setToast("Could not read the photo")
    } finally {
        // Runs on every outcome, so busy is always reset.
        busy.value = false
    }
}
