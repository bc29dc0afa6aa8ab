/*
 * Serializable record of one call: its ids, kind and status strings, an incoming flag and a
 * MiniProfile sender.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ActiveCall(
    val callId: String,
    val conversationId: String,
    val kind: String,
    val status: String,
    val incoming: Boolean,
    val from: MiniProfile
)
