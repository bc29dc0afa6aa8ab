package com.valsarel.app.data

import kotlinx.serialization.Serializable

// Group detail.
@Serializable
data class GroupDetail(
    val id: String,
    val name: String,
    val about: String? = null,
    val city: String? = null,
    val audience: String = "MIXED",
    val approval: Boolean = true,
    val owner: MiniProfile? = null,
    val mine: Boolean = false,
    val myStatus: String? = null,
    val canJoin: Boolean = false,
    val members: List<GroupMemberRow> = emptyList(),
    val memberCount: Int = 0,
    val requests: List<GroupRequestRow> = emptyList(),
    val events: List<EventCard> = emptyList(),
)
