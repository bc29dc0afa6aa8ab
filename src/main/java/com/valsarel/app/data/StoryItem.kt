/*
 * Holds one story's status, creation and expiry times, plus optional caption, link, view and like
 * counts, and tagged entries.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * When decoding, id, status, createdAt and expiresAt must be present, and every other field takes
 * its default if missing.
 */
@Serializable
data class StoryItem(
    val id: String,
    val caption: String? = null,
    val status: String,
    val createdAt: String,
    val expiresAt: String,
    val url: String? = null,
    val seen: Boolean = false,
    val views: Int? = null,
    val tagged: List<MiniProfile> = emptyList(),
    val likes: Int? = null,
    val likedByMe: Boolean = false
)
