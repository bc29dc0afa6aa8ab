/*
 * Serializable dashboard model whose missing fields decode to zeroed stats, no events, and
 * creation allowed.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class OrganizerDashboard(
    val stats: OrganizerStats = OrganizerStats(),
    val events: List<EventCard> = emptyList(),
    val canCreate: Boolean = true
)
