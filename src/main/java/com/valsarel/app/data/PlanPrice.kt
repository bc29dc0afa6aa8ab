package com.valsarel.app.data

import kotlinx.serialization.Serializable

/** One row of the tariff plans / discounts catalogue. */
@Serializable
data class PlanPrice(
    val id: String,
    val name: String,
    val months: Int = 1,
    val price: Int = 0,
    val final: Int = 0,
    val discountPct: Int = 0,
    val best: Boolean = false,
    /** Pre-computed effective per-month price. */
    val perMonth: Int = 0,
    /** Source of the discount, null when none applies. */
    val discountFrom: String? = null,
)
