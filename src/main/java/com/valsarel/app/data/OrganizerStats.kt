/*
 * Serializable per-status event counters for an organizer; every count defaults to zero, so absent
 * fields decode as 0.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class OrganizerStats(
    val total: Int = 0,
    val upcoming: Int = 0,
    val pendingRequests: Int = 0,
    val approvedParticipants: Int = 0,
    val completed: Int = 0,
    val cancelled: Int = 0,
    val drafts: Int = 0,
    val inReview: Int = 0
)
