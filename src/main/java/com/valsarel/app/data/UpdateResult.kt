/*
 * Serializable outcome of an update: whether it applied, plus an optional message.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class UpdateResult(
    val applied: Boolean,
    val message: String? = null,
)
