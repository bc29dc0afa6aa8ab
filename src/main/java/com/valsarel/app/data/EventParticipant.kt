/*
 * Serializable record of one profile's participation in an event; optional fields default to null
 * when absent from the payload.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable data class EventParticipant(
    val profile: MiniProfile,
    val status: String,
    val note: String? = null,
    val at: String? = null,
    val checkedIn: Boolean? = null,
    val noShow: Boolean? = null,
    val noShows: Int? = null
)
