/*
 * Holds one event listing as an immutable, serializable value: the data class below carries
 * identity, place, timing, audience flags, capacity counts and per-user flags such as mine and
 * saved, with no behaviour of its own.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * Decoding with kotlinx.serialization fails if id, title or startsAt is missing, since they have
 * no default; every other field takes the default shown, so input with only those three keys
 * yields category "OTHER", confirmed 0 and host null.
 */
@Serializable
data class EventCard(
    val id: String,
    val title: String,
    val category: String = "OTHER",
    val categoryLabel: String = "Other",
    val city: String = "",
    val area: String? = null,
    val state: String? = null,
    val online: Boolean = false,
    val startsAt: String,
    val endsAt: String? = null,
    val who: String = "couples and singles",
    val allowCouples: Boolean = true,
    val allowSingleMen: Boolean = true,
    val allowSingleWomen: Boolean = true,
    val capacity: Int? = null,
    val maxCouples: Int? = null,
    val confirmed: Int = 0,
    val slotsLeft: Int? = null,
    val priceNote: String? = null,
    val visibility: String = "PUBLIC",
    val status: String = "ACTIVE",
    val phase: String = "UPCOMING",
    val featured: Boolean = false,
    val coverUrl: String? = null,
    val host: MiniProfile? = null,
    val mine: Boolean = false,
    val myStatus: String? = null,
    val saved: Boolean = false,
    val registrationOpen: Boolean = true,
    val full: Boolean = false,
    val pendingRequests: Int? = null,
    val verifiedOnly: Boolean = false,
    val waitlistCount: Int = 0,
)
