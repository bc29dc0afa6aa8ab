/*
 * Holds a list of NotificationItem, deserialized from JSON, plus an optional nextBefore string.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * nextBefore becomes null when the JSON leaves it out.
 */
@Serializable
data class NotificationsResp(
    val items: List<NotificationItem>,
    val nextBefore: String? = null,
)
