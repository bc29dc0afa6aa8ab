/*
 * Serializable request record where only status is required; every other field defaults to null,
 * or false for checkedIn.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MyEventRequest(
    val status: String,
    val at: String? = null,
    val note: String? = null,

    val waitlistPlace: Int? = null,
    val checkedIn: Boolean = false
)
