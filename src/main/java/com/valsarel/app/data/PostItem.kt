/*
 * Holds one post as a serializable value: its author, media, tagged profiles, like and comment
 * counts, the viewer's own reaction and ownership flags, and text fields such as rejectReason and
 * faceNote.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * Decoding fails when id or status is absent, while every other absent field takes the default
 * shown, so a post without kind reads as "POST" and one without likes reads as 0.
 */
@Serializable
data class PostItem(
    val link: PostLink? = null,
    val id: String,
    val caption: String? = null,
    val kind: String = "POST",
    val status: String,
    val publishedAt: String? = null,
    val createdAt: String? = null,
    val profile: MiniProfile? = null,
    val media: List<MediaItem> = emptyList(),
    val likes: Int = 0,
    val comments: Int = 0,
    val likedByMe: Boolean = false,
    val myReaction: String? = null,
    val reactions: List<String> = emptyList(),
    val mine: Boolean = false,
    val rejectReason: String? = null,
    val faceNote: String? = null,
    val tagged: List<MiniProfile> = emptyList(),
    val location: String? = null,
    val music: String? = null,
    val feeling: String? = null
)
