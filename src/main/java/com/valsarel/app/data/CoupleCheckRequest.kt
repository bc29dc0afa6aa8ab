/*
 * Holds one request record as plain strings for kotlinx.serialization to read and write.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * Decoding needs id, status and createdAt; the nullable fields become null when absent.
 */
@Serializable
data class CoupleCheckRequest(
    val id: String,
    val status: String,
    val createdAt: String,
    val startedAt: String? = null,
    val decidedAt: String? = null,
    val preferredTime: String? = null,
    val note: String? = null,
    val code: String? = null
)
