/*
 * Serializable invite row holding a MiniProfile, a status string and two optional timestamps that
 * default to null.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EventInviteRow(
    val id: String,
    val profile: MiniProfile,
    val status: String,
    val at: String? = null,
    val expiresAt: String? = null,
)
