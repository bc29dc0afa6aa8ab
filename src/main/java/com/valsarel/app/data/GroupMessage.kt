/*
 * Serializable group chat message where only id and createdAt must be present; any missing field
 * takes its default below.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class GroupMessage(
    val id: String,
    val text: String? = null,
    val deleted: Boolean = false,
    val createdAt: String,
    val fromMe: Boolean = false,
    val sender: MiniProfile? = null,
    val senderName: String? = null
)
