/*
 * Serializable friend request with from and to profile ids and profiles, a status string and an
 * optional message.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * Absent message and youApproved fields decode to null and false.
 */
@Serializable
data class FriendReq(
    val id: String,
    val fromProfileId: String,
    val toProfileId: String,
    val status: String,
    val message: String? = null,
    val fromProfile: MiniProfile,
    val toProfile: MiniProfile,
    val youApproved: Boolean = false
)
