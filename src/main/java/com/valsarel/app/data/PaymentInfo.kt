/*
 * Holds one payment's details in a form kotlinx.serialization can encode and decode.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when only paymentId is present, with status starting as CREATED.
 */
@Serializable
data class PaymentInfo(
    val paymentId: String,
    val planId: String = "",
    val months: Int = 1,
    val amount: Double = 0.0,
    val status: String = "CREATED",
    val url: String? = null,
    val premiumUntil: String? = null
)
