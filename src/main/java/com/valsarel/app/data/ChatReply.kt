package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * Reply reference attached to a message.
 */
@Serializable
data class ChatReply(
    val id: String? = null,
    val kind: String = "TEXT",
    val text: String = "",
    val fromMe: Boolean = false,
    val senderName: String? = null
)
