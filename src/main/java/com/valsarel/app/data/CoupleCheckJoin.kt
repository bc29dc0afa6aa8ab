package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * The couple's side of a video check: where to publish the camera. Missing iceServers decodes as
 * an empty list; whipUrl is required.
 */
@Serializable
data class CoupleCheckJoin(
    val whipUrl: String,
    val iceServers: List<IceServer> = emptyList(),
)
