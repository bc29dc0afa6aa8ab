package com.valsarel.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A single chat message.
 */
@Serializable
data class ChatMessage(
    val id: String,
    val conversationId: String,
    val kind: String,
    val text: String? = null,
    val senderProfileId: String,
    val senderUserId: String,
    val senderGender: String? = null,
    val senderName: String? = null,
    val fromMe: Boolean = false,
    val ours: Boolean = false,
    val createdAt: String,
    val deleted: Boolean = false,
    val photo: ChatPhoto? = null,
    val voice: ChatVoice? = null,
    val expiresAt: String? = null,
    val meta: JsonObject? = null,
    val reply: ChatReply? = null,
    val reactions: List<ChatReaction> = emptyList()
)
