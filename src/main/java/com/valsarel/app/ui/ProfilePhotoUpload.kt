/*
 * Uploads the first byte array in the list as the chosen profile photo and shows the server's
 * message as a toast.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ApiException

internal suspend fun saveProfilePhotoUpload(
    vm: AppViewModel,
    which: String,
    list: SnapshotStateList<ByteArray>,
    onDone: (Boolean) -> Unit,
    step: MutableState<String?>,
) {
    try {
        // first() throws on an empty list, which lands in the generic catch and shows the upload
        // failure toast.
        val result = vm.api.uploadProfilePhoto(which, list.first())
        vm.setToast(result.message)
        onDone(true)
    } catch (e: ApiException) {
        vm.setToast(e.message)
        // Clearing step only on failure; success leaves it to onDone's caller.
        step.value = null
    } catch (e: Exception) {
        vm.setToast("Could not upload the photo")
        step.value = null
    }
}
