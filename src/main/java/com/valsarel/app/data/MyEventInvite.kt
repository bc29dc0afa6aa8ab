/*
 * Serializable invite holding a required status and an optional expiry that is null when omitted.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MyEventInvite(
    val status: String,
    val expiresAt: String? = null
)
