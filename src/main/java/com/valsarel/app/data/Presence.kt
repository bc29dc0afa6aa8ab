/*
 * Serializable online state; a missing field decodes as offline with no last-seen time.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Presence(
    val online: Boolean = false,
    val lastSeenAt: String? = null
)
