package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * A pending invite. Identifies the intended recipient by the last four
 * digits of a phone number and/or an email, together with an expiry.
 */
@Serializable
data class PendingInvite(
    val phoneLast4: String? = null,
    val email: String? = null,
    val expiresAt: String,
)
