/*
 * Serializable holder for two optional strings; either may be missing from input and then decodes
 * as null.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NameResult(
    val name: String? = null,
    val names: String? = null
)
