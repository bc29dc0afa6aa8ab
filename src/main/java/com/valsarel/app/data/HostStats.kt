/*
 * Serializable host totals whose missing fields decode as zero counts and a null rating.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class HostStats(
    val hosted: Int = 0,
    val rating: Double? = null,
    val reviews: Int = 0
)
