/*
 * Pairs a reaction string with a MiniProfile as one serializable record.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ReactionEntry(
    val reaction: String,
    val profile: MiniProfile
)
