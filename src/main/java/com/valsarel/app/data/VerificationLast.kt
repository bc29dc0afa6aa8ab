/*
 * Serializable verification record held in VerificationInfo.last; decoding requires id, provider
 * and status, and the other fields default to null.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class VerificationLast(
    val id: String,
    val provider: String,
    val status: String,
    val reason: String? = null,
    val createdAt: String? = null,
    val decidedAt: String? = null,
)
