/*
 * Serializable link record pairing a URL with its embed URL; a missing provider decodes as
 * FACEBOOK.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PostLink(
    val url: String,
    val provider: String = "FACEBOOK",
    val embedUrl: String
)
