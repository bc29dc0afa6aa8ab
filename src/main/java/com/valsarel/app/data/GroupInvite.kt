package com.valsarel.app.data

import kotlinx.serialization.Serializable

/** Приглашение в группу. */
@Serializable
data class GroupInvite(
    val groupId: String,
    val name: String,
    val audience: String = "MIXED",
    val city: String? = null,
    val from: MiniProfile? = null,
    val at: String? = null
)
