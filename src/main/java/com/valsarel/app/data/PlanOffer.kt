/*
 * Serializable record of a time-limited percentage discount offer.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * Input lacking planIds still decodes, defaulting to an empty list.
 */
@Serializable
data class PlanOffer(
    val title: String,
    val discountPct: Int,
    val endsAt: String,
    val planIds: List<String> = emptyList()
)
