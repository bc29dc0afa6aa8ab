/*
 * Holds one group's summary as an immutable serializable value.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * When decoding, only id and name must be present; any missing field takes its default.
 */
@Serializable
data class GroupCard(
    val id: String,
    val name: String,
    val about: String? = null,
    val city: String? = null,
    val audience: String = "MIXED",
    val approval: Boolean = true,
    val members: Int = 0,
    val owner: MiniProfile? = null,
    val myStatus: String? = null,
    val mine: Boolean = false,
)
