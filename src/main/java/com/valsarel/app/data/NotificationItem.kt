package com.valsarel.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

// Notifications

@Serializable
data class NotificationItem(
    val id: String,
    val type: String,
    val targetType: String? = null,
    val targetId: String? = null,
    val data: JsonElement? = null,
    val read: Boolean = false,
    val createdAt: String,
    val actor: MiniProfile? = null,
)
