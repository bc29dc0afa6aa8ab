/*
 * Resolves the URL through the API's media URL helper and runs the request on the API's HTTP
 * client. The response body is then decoded, and a missing body returns null early.
 */
package com.valsarel.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.valsarel.app.AppViewModel
import okhttp3.Request

// Downloads a profile photo and decodes it; null on any failure.
internal suspend fun loadProfilePhoto(
    vm: AppViewModel,
    url: String,
): Bitmap? {
    return try {
        val request = Request.Builder().url(vm.api.mediaUrl(url)).build()
        // use closes the response on every path, including the early return.
        vm.api.http.newCall(request).execute().use { res ->
            val bytes = res.body?.bytes() ?: return null
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
    } catch (e: Throwable) {
        null
    }
}
