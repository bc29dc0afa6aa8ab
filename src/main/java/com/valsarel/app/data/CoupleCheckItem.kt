/*
 * Serializable couple check entry: id, status and createdAt must be present, while the other
 * fields decode as null when absent.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CoupleCheckItem(
    val id: String,
    val status: String,
    val createdAt: String,
    val startedAt: String? = null,
    val preferredTime: String? = null,
    val profile: MiniProfile? = null,
)
