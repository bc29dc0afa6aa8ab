/*
 * Describes one serializable comment, where id, body, createdAt and profileId must be present in
 * the encoded data.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * When decoding input that omits them, handle, kind and avatarUrl become null and mine becomes
 * false.
 */
@Serializable
data class CommentItem(
    val id: String,
    val body: String,
    val createdAt: String,
    val profileId: String,
    val handle: String? = null,
    val kind: String? = null,
    val avatarUrl: String? = null,
    val mine: Boolean = false,
)
