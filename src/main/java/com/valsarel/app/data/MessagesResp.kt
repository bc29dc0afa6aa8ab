/*
 * Serializable list of chat messages with three optional string fields.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * The null defaults let payloads that omit those optional fields still decode.
 */
@Serializable
data class MessagesResp(
    val items: List<ChatMessage>,
    val seenUpTo: String? = null,
    val nextBefore: String? = null,
    val deliveredUpTo: String? = null
)
