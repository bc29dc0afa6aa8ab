/*
 * Reads a picked video's duration, first frame and byte size on the IO dispatcher, then writes
 * them to the Compose states back on the caller's context. Any failure while reading yields zeros
 * and no frame, which the checks below then report as unreadable.
 */
package com.valsarel.app.ui

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Загрузка выбранного видео: метаданные, превью, размер, ограничения.
internal suspend fun loadPickedVideo(
    ctx: Context,
    uri: Uri,
    sizeState: MutableState<Long>,
    thumbState: MutableState<ImageBitmap?>,
    infoState: MutableState<String>,
    problemState: MutableState<String?>,
) {
    val (durationMs, sizeBytes, frame) = withContext(Dispatchers.IO) {
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(ctx, uri)
            // A missing or non-numeric duration becomes 0.
            val duration =
                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            val bitmap = mmr.getFrameAtTime(0)
            // A null cursor or an empty result gives a size of 0.
            val size = ctx.contentResolver
                .query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getLong(0) else 0L } ?: 0L
            Triple(duration, size, bitmap)
        } catch (_: Exception) {
            Triple(0L, 0L, null)
        } finally {
            // Runs on both success and failure, so the retriever is freed either way.
            mmr.release()
        }
    }
    sizeState.value = sizeBytes
    thumbState.value = frame?.asImageBitmap()
    // For example, 45,500 ms and 5,242,880 bytes show "45 s · 5.0 MB".
    infoState.value = "${durationMs / 1000} s · ${"%.1f".format(sizeBytes / 1_048_576.0)} MB"
    // The first matching check wins: unreadable, then length, then size.
    problemState.value = when {
        durationMs <= 0 -> "This video cannot be read. Try another one."
        durationMs > 91_000L ->
            "Reels can be up to 90 seconds. Trim it in your gallery first."
        // 209,715,200 bytes is 200 × 1,048,576.
        sizeBytes > 209_715_200L -> "Video is larger than 200 MB."
        else -> null
    }
}
