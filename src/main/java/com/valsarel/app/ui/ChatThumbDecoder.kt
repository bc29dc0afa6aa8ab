/*
 * Turns encoded image bytes into a Compose ImageBitmap, or returns null when BitmapFactory cannot
 * decode them.
 */
package com.valsarel.app.ui

import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

private class ChatThumbDecoder(private val bytes: ByteArray) {
    suspend fun decode(): ImageBitmap? {
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        return bmp.asImageBitmap()
    }
}
