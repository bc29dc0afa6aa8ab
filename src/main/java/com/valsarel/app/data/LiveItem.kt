package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding; a missing id, startedAt or live fails
 * decoding.
 */
@Serializable
data class LiveItem(
    val id: String,
    val title: String? = null,
    val startedAt: String,
    val live: Boolean,
    val mine: Boolean = false,
    val profile: MiniProfile? = null,
    val viewers: Int = 0,
    /** WHEP playback endpoint. */
    val whepUrl: String? = null,
    /** ICE servers for the WebRTC handshake. */
    val iceServers: List<IceServer> = emptyList(),
    /** Chat comments of the live. */
    val comments: List<LiveCommentItem> = emptyList(),
)
