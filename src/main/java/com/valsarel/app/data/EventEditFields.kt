package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * Editable fields of an event. Every field has a default, so missing keys decode to those
 * defaults and values equal to their default are not encoded.
 */
@Serializable
data class EventEditFields(
    val title: String = "",
    val about: String? = null,
    val category: String = "OTHER",
    val country: String = "India",
    val state: String? = null,
    val city: String = "",
    val area: String? = null,
    val venueName: String? = null,
    val venueType: String? = null,
    val venue: String? = null,
    val online: Boolean = false,
    val onlineLink: String? = null,
    val startsAt: String = "",
    val endsAt: String? = null,
    val registrationDeadline: String? = null,
    val allowCouples: Boolean = true,
    val allowSingleMen: Boolean = false,
    val allowSingleWomen: Boolean = false,
    val capacity: Int? = null,
    val maxCouples: Int? = null,
    val visibility: String = "PUBLIC",
    val autoConfirm: Boolean = false,
    val priceNote: String? = null,
    val dressCode: String? = null,
    val rules: String? = null,
    val specialInstructions: String? = null,
    val showOrganizerContact: Boolean = false,
    val organizerContact: String? = null,
    val cancellationPolicy: String? = null,
    val groupId: String? = null,
    val verifiedOnly: Boolean = false,
    val waitlist: Boolean = true,
    val stayType: String? = null,
    val included: List<String> = emptyList(),
    val meetingPoint: String? = null,
    val pickupCity: String? = null,
    val itinerary: String? = null,
)
