/*
 * Serializable verification-start result in which status is required and verificationId and
 * provider default to null.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class VerificationStart(
    val verificationId: String? = null,
    val status: String,
    val provider: String? = null,
)
