/*
 * Grabs one frame from a video file on the IO dispatcher and stores it in the given state, or null
 * on any failure.
 */
package com.valsarel.app.ui

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadVideoFrame(file: File, at: Long, frame: MutableState<Bitmap?>) {
    val bmp = withContext(Dispatchers.IO) {
        runCatching {
            val r = MediaMetadataRetriever()
            try {
                r.setDataSource(file.absolutePath)
                // The time is in microseconds, and OPTION_CLOSEST picks the nearest frame rather
                // than only key frames.
                r.getFrameAtTime(at, MediaMetadataRetriever.OPTION_CLOSEST)
            } finally {
                r.release()
            }
        }.getOrNull()
    }
    frame.value = bmp
}
