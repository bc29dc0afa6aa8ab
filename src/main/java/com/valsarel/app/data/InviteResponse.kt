/*
 * Decoded invite reply; when the data omits a field, results becomes an empty list and event
 * becomes null.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class InviteResponse(
    val results: List<InviteResultRow> = emptyList(),
    val event: EventDetail? = null,
)
