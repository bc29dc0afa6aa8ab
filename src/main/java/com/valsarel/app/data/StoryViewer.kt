package com.valsarel.app.data

import kotlinx.serialization.Serializable

/** A user who viewed a story, when, and whether they liked it. */
@Serializable
data class StoryViewer(
    val viewedAt: String,
    val profile: MiniProfile,
    val liked: Boolean = false,
)
