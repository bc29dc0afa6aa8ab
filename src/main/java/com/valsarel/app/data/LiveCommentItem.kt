/*
 * Serializable live comment holding an id, a MiniProfile, text and an `at` string.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable data class LiveCommentItem(val id: String, val profile: MiniProfile, val text: String, val at: String)
