/*
 * Holds one invitation decoded from JSON, with optional sender details.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * Decoding fails without id, handle and expiresAt; an absent canAccept becomes true.
 */
@Serializable
data class Invitation(
    val id: String,
    val fromName: String? = null,
    val fromGender: String? = null,
    val fromAge: Int? = null,
    val handle: String,
    val city: String? = null,
    val expiresAt: String,
    val canAccept: Boolean = true,
)
