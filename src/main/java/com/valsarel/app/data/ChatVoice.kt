/*
 * Holds a voice clip's duration in milliseconds for kotlinx.serialization, which falls back to 0
 * when the field is missing.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatVoice(
    val durationMs: Long = 0L,
)
