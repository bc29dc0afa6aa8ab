/*
 * Serializable verification summary; when decoded, absent fields fall back to status UNVERIFIED,
 * no provider and no last record.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class VerificationInfo(
    val ageStatus: String = "UNVERIFIED",
    val provider: String? = null,
    val last: VerificationLast? = null,
)
