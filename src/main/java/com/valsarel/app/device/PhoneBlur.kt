package com.valsarel.app.device

import android.content.Context
import android.net.Uri
import com.valsarel.app.ui.readBytes
import com.valsarel.app.ui.uriBody
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody

/**
 * Pixelates faces on the HANDLER'S phone before media uploads, so faces are
 * blurred before anything leaves the phone. Always falls back to the originals if
 * on-device blurring can't run, so a blurring failure never blocks submission.
 */
object PhoneBlur {

    class PreparedVideo(val body: RequestBody, val deviceBlurred: Boolean, val temp: File?) {
        fun cleanUp() { temp?.delete() }
    }

    /** Pixelate faces; `ok=false` means you're submitting the ORIGINAL photos. [dark] darkens the face so it isn't readable. */
    suspend fun photos(
        ctx: Context, uris: List<Uri>, level: String, dark: Float = 0.4f,
        onStep: (String) -> Unit,
    ): Pair<List<ByteArray>, Boolean> {
        val out = mutableListOf<ByteArray>()
        var ok = true
        for ((i, uri) in uris.withIndex()) {
            onStep("Pixelating faces on your phone… photo ${i + 1} of ${uris.size}")
            val r = PhotoBlur.blur(ctx, uri, level, dark)
            if (r == null) { ok = false; break } // leave every photo original — consistent
            out += r.jpeg
        }
        if (ok) return out to true
        // Fall back to ALL originals so the batch is never a mix.
        return uris.map { readBytes(ctx, it) } to false
    }

    /** Blur a video's faces on-device. Falls back to the ORIGINAL on any failure. */
    suspend fun video(
        ctx: Context, uri: Uri, size: Long, level: String, maxSeconds: Int,
        extra: List<FloatArray> = emptyList(), dark: Float = 0.4f,
        onProgress: (Int) -> Unit,
    ): PreparedVideo = withContext(Dispatchers.Default) {
        val temp = File(ctx.cacheDir, "blur-${System.currentTimeMillis()}.mp4")
        try {
            // The picked Uri is passed to VideoBlur directly; the blurred result goes to the temp file.
            VideoBlur.blur(ctx, uri, temp, level, maxSeconds, onProgress, extra = extra, dark = dark)
            PreparedVideo(uriBody(ctx, Uri.fromFile(temp), temp.length()), true, temp)
        } catch (_: Throwable) {
            temp.delete()
            PreparedVideo(uriBody(ctx, uri, size), false, null) // never block submission
        }
    }
}
