package com.valsarel.app.data

import kotlinx.serialization.Serializable

/** A group request: the profile and, when known, the time it was made. */
@Serializable
data class GroupRequestRow(
    val profile: MiniProfile,
    val at: String? = null
)
