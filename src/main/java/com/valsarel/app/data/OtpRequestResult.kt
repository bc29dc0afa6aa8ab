package com.valsarel.app.data

import kotlinx.serialization.Serializable

/** Outcome of requesting a code. */
@Serializable
data class OtpRequestResult(
    val sent: Boolean = true,
    val devOtp: String? = null,
    val message: String? = null,
)
