package com.valsarel.app.ui

import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Decodes a photo's bytes for display. Bytes that can't be decoded
 *  give null. */
fun decodePhoto(bytes: ByteArray): ImageBitmap? =
  BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
