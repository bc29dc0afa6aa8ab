/*
 * Sends the hide-area boxes for one profile photo to the API, converting each FloatArray to a
 * list, and reports the result by toast.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ApiException

internal suspend fun saveProfilePhotoHide(
    vm: AppViewModel,
    which: String,
    boxes: List<FloatArray>,
    onDone: (Boolean) -> Unit,
    busy: MutableState<Boolean>,
) {
    try {
        val result = vm.api.hideProfilePhotoAreas(which, boxes.map { it.toList() })
        vm.setToast(result.message)
        // Success leaves busy untouched. Both failure branches clear busy, showing either the
        // API's message or a generic one.
        onDone(true)
    } catch (e: ApiException) {
        vm.setToast(e.message)
        busy.value = false
    } catch (e: Exception) {
        vm.setToast("Could not save")
        busy.value = false
    }
}
