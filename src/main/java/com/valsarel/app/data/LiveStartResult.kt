/*
 * Serializable description of a started live session, with its endpoint URL and ICE servers.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults, title and iceServers, can be missing from decoded input.
 */
@Serializable
data class LiveStartResult(
    val id: String,
    val path: String,
    val whipUrl: String,
    val title: String? = null,
    /** Server ICE per WebRTC. */
    val iceServers: List<IceServer> = emptyList()
)
