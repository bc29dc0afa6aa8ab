package com.valsarel.app.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

/** Reads a chosen photo (null if it can't be read) and turns view-once and
 *  face blur on for it. */
suspend fun pickPhoto(ctx: Context, uri: Uri, pickedPhoto: MutableState<ByteArray?>, viewOnce: MutableState<Boolean>, blurFaces: MutableState<Boolean>) {
  // A failed read stores null, replacing any earlier pick.
  val bytes = runCatching { readBytes(ctx, uri) }.getOrNull()
  pickedPhoto.value = bytes
  // Every new pick resets both options to on.
  viewOnce.value = true
  blurFaces.value = true
}
