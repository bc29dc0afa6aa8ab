/*
 * Uploads a picked image's bytes to an event and swaps the shown event detail for the server's
 * returned copy, then posts a toast.
 */
package com.valsarel.app.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.EventDetail

suspend fun addEventPhoto(
    vm: AppViewModel,
    eventId: String,
    context: Context,
    uri: Uri,
    state: MutableState<EventDetail?>,
) {
    try {
        val bytes = readBytes(context, uri)
        val updated = vm.api.addEventPhoto(eventId, bytes)
        state.value = updated
        vm.setToast("Photo added – faces are being pixelated")
    } catch (e: ApiException) {
        vm.setToast(e.message)
    }
}
