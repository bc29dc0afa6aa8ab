package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * A row of the group chats list; [id] is the group's id. Only id and name are required.
 */
@Serializable
data class GroupChatRow(
    val id: String,
    val name: String,
    val last: GroupLast? = null,
)
