/*
 * Serializable pair of flags: an ok status and whether a password exists.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * Fields missing from input decode as ok true and hasPassword false.
 */
@Serializable
data class PasswordResp(
    val ok: Boolean = true,
    val hasPassword: Boolean = false,
)
