/*
 * Serializable match result with a compatibility flag, an integer score, and a common list that
 * defaults to empty when absent.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MatchInfo(
    val compatible: Boolean,
    val score: Int,
    val common: List<String> = emptyList()
)
