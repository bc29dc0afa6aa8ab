package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * Data needed to start a call.
 *
 * @property callId Id of the call.
 * @property iceServers ICE servers for the peer connection; empty when omitted.
 * @property kind Kind of the call; optional.
 */
@Serializable
data class CallStart(
    val callId: String,
    val iceServers: List<IceServer> = emptyList(),
    val kind: String? = null,
)
