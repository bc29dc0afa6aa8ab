/*
 * Immutable media record for kotlinx.serialization; only id and status are required, and every
 * other field falls back to its default.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * A missing kind decodes as IMAGE, and a missing noBlur as false.
 */
@Serializable
data class MediaItem(
    val id: String,
    val url: String? = null,
    val status: String,
    val width: Int? = null,
    val height: Int? = null,
    val kind: String = "IMAGE",
    val thumbUrl: String? = null,
    val hlsUrl: String? = null,
    val durationMs: Int? = null,
    val progress: Int? = null,
    val noBlur: Boolean = false,
)
