/*
 * Serializable photo record; the post link and dimensions are optional and default to null.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PhotoItem(
    val id: String,
    val postId: String? = null,
    val url: String,
    val width: Int? = null,
    val height: Int? = null,
)
