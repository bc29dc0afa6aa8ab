/*
 * Serializable result of creating a post; message is optional and defaults to null when absent.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CreatePostResult(
    val postId: String,
    val status: String,
    val message: String? = null
)
