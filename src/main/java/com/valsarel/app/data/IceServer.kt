/*
 * Serializable entry whose urls keep their raw JSON shape, so a string or an array both decode.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class IceServer(
    val urls: JsonElement,
    val username: String? = null,
    val credential: String? = null
)
