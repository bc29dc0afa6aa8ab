package com.valsarel.app.data

import kotlinx.serialization.Serializable

/** Outcome of requesting a password code. */
@Serializable
data class PasswordCodeSent(
    val sent: Boolean = true,
    val to: String = "your email",
    val expiresInMin: Int = 10,
)
