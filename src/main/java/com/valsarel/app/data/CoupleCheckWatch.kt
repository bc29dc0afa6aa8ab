/*
 * Serializable watch target pairing an id and code with a WHEP URL.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * iceServers defaults to empty, so it may be omitted.
 */
@Serializable
data class CoupleCheckWatch(
    val id: String,
    val code: String,
    val whepUrl: String,
    val iceServers: List<IceServer> = emptyList(),
)
