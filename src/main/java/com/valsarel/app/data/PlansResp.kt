/*
 * Holds a serializable plans payload in which every field has a default, so absent JSON keys still
 * decode.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * Missing keys fall back to their defaults, such as currency "INR", no plans and paymentsReady
 * false.
 */
@Serializable
data class PlansResp(
    val currency: String = "INR",
    val plans: List<PlanPrice> = emptyList(),
    val offer: PlanOffer? = null,
    val coupon: PlanCoupon? = null,
    val couponError: String? = null,
    val freeUntil: String? = null,
    val paymentsReady: Boolean = false,
    val paymentsNote: String = ""
)
