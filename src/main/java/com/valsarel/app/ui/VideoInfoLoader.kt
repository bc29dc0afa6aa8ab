/*
 * Measures a picked video's duration and size, writes a readable summary, and sets a problem
 * message when the video is unreadable or over a limit.
 */
package com.valsarel.app.ui

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads duration + size so the user knows what they picked. */
class VideoInfoLoader(private val ctx: Context, private val uri: Uri, private val videoSize: androidx.compose.runtime.MutableState<Long>, private val videoInfo: androidx.compose.runtime.MutableState<String>, private val videoProblem: androidx.compose.runtime.MutableState<String?>) {
    suspend fun load() {
        val dur = withContext(Dispatchers.IO) { videoDurationMs(ctx, uri) }
        videoSize.value = fileSize(ctx, uri)
        // Example: 125000 ms and 52428800 bytes give "2:05 · 50 MB".
        videoInfo.value = "%d:%02d · %.0f MB".format(dur / 60000, (dur / 1000) % 60, videoSize.value / 1048576.0)
        videoProblem.value = when {
            dur <= 0L -> "This video cannot be read."
            // The checks run in order, so a non-positive duration is reported before any limit,
            // and the duration check runs before the size check.
            dur > 601000L -> "Videos in posts can be up to 10 minutes. Trim it first."
            videoSize.value > 734003200L -> "Video is larger than 700 MB."
            else -> null
        }
    }
}
