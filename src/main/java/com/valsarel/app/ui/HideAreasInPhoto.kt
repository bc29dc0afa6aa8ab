package com.valsarel.app.ui

import androidx.compose.runtime.MutableState

import com.valsarel.app.device.PhotoBlur

/** Aplica o desfoque dos retângulos sobre a foto (substitui in-place). */
internal suspend fun hideAreasInPhoto(
    photos: MutableList<ByteArray>, i: Int, boxes: List<FloatArray>, editing: MutableState<Int?>,
) {
    // Replaces the photo's bytes in place. If hideAreas throws, editing is not cleared.
    photos[i] = PhotoBlur.hideAreas(photos[i], boxes)
    editing.value = null
}
