/*
 * Serializable premium-check result; any field absent from the input decodes as false, an empty
 * status or a null until.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PremiumVerify(
    val premium: Boolean = false,
    val status: String = "",
    val until: String? = null
)
