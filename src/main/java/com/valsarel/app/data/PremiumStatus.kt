/*
 * Holds a user's premium subscription, boost and viewer-count state as one serializable value.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input missing any of these
 * keys; time fields stay raw strings.
 */
@Serializable
data class PremiumStatus(
    val premium: Boolean = false,
    val until: String? = null,
    val productId: String = "premium_monthly",
    val price: String = "₹499 / month",
    val boostUntil: String? = null,
    val nextBoostAt: String? = null,
    val viewersCount: Int = 0,
    val features: List<String> = emptyList(),
    val freeOffer: Boolean = false,
)
