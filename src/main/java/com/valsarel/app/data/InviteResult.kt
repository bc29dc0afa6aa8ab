/*
 * Invite send outcome; sent is required, while absent expiresInHours decodes as 48 and absent
 * devCode as null.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class InviteResult(
    val sent: Boolean,
    val expiresInHours: Int = 48,
    val devCode: String? = null,
)
