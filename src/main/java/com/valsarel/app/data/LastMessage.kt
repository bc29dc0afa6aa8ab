/*
 * A serializable last-message record; text may be absent, at is required, mine defaults false.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LastMessage(val text: String? = null, val at: String, val mine: Boolean = false)
