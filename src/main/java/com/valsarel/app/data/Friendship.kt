/*
 * Serializable friendship status: state defaults to "NONE", requestId to null and youApproved to
 * false when absent.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Friendship(
    val state: String = "NONE",
    val requestId: String? = null,
    val youApproved: Boolean = false,
)
