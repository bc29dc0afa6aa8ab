/*
 * Serializable record of one emoji reaction, its count and mine flag.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * When decoding, missing count and mine fields become 1 and false.
 */
@Serializable
data class ChatReaction(
    val emoji: String,
    val count: Int = 1,
    val mine: Boolean = false
)
