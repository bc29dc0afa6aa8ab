/*
 * Serializable record of one review post with its profile and media.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * Only caption, profile and media may be absent when decoding.
 */
@Serializable
data class ReviewPost(
    val id: String,
    val caption: String? = null,
    val status: String,
    val createdAt: String,
    val profile: MiniProfile? = null,
    val media: List<MediaItem> = emptyList()
)
