/*
 * Serializable note record: mine defaults to false when absent, while every other field, including
 * the nested profile, must be present to decode.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NoteItem(
    val id: String,
    val text: String,
    val createdAt: String,
    val expiresAt: String,
    val mine: Boolean = false,
    val profile: MiniProfile
)
