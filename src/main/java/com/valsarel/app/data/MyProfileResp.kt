/*
 * Models one serializable profile response: an optional profile, desire and limit lists, pending
 * changes and an optional invite.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, decoding still succeeds when keys are missing and yields
 * null or empty lists.
 */
@Serializable
data class MyProfileResp(
    val profile: MyProfile? = null,
    val myDesires: List<String> = emptyList(),
    val myLimits: List<String> = emptyList(),
    val profileDesires: List<String> = emptyList(),
    val profileLimits: List<String> = emptyList(),
    val pendingChanges: List<PendingChange> = emptyList(),
    val pendingInvite: PendingInvite? = null,
)
