/*
 * Serializable coupon record that pairs a code with an integer discount.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PlanCoupon(
    val code: String,
    /** Percentage discount. */
    val discountPct: Int,
)
