/*
 * Models one serializable meeting invite.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * Only id, at and place are required; status defaults to PENDING and mine to false.
 */
@Serializable
data class MeetInviteItem(
    val id: String,
    val at: String,
    val place: String,
    val city: String? = null,
    val note: String? = null,
    val status: String = "PENDING",
    val mine: Boolean = false,
    val profile: MiniProfile? = null,
)
