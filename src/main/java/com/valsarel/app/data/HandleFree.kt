/*
 * Serializable record of a handle and whether it is valid and free; missing fields default to an
 * empty handle and false flags.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class HandleFree(
    val handle: String = "",
    val valid: Boolean = false,
    val free: Boolean = false
)
