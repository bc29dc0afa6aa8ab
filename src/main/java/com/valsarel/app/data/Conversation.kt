/*
 * Serializable conversation summary: id, profile and lastMessageAt are required, while any other
 * field missing from input takes its default.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Conversation(
    val id: String,
    val profile: MiniProfile,
    val presence: Presence? = null,
    val lastMessage: LastMessage? = null,
    val lastMessageAt: String,
    val unread: Int = 0,
    val canSend: Boolean = true,
    val disappearHours: Int = 0,
)
