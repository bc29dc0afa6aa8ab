/*
 * Holds one media item as a serializable record with optional post, story and profile ids.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * Decoding fails if id, purpose or createdAt is missing; every other field defaults to null.
 */
@Serializable
data class ReviewMedia(
    val id: String,
    val purpose: String,
    val postId: String? = null,
    val storyId: String? = null,
    val profileId: String? = null,
    val reviewNote: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val createdAt: String,
    val profile: MiniProfile? = null
)
