/*
 * Serializable friend record holding a profile, its request id and an optional since value.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FriendEntry(
    val requestId: String,
    val since: String? = null,
    val profile: MiniProfile
)
