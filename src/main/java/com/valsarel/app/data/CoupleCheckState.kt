/*
 * Serializable verification snapshot for a couple, with an optional pending request.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent fields decode as unverified.
 */
@Serializable
data class CoupleCheckState(
    val verifiedCouple: Boolean = false,
    val verifiedAt: String? = null,
    val bothJoined: Boolean = false,
    val request: CoupleCheckRequest? = null,
)
