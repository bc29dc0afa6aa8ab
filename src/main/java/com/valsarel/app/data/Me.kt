/*
 * Holds one account's identity, role, profile and display settings as a single immutable record
 * that kotlinx.serialization can read and write.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * Only id has no default, so it is the one field that decoding requires; any other field missing
 * from the input takes the value shown here, e.g. input with only an id yields role MEMBER and
 * faceDarkness 40.
 */
@Serializable
data class Me(
    val id: String,
    val phone: String? = null,
    val email: String? = null,
    val gender: String? = null,
    val birthDate: String? = null,
    val role: String = "MEMBER",
    val ageStatus: String = "UNVERIFIED",
    val profileId: String? = null,
    val profileKind: String? = null,
    val profileStatus: String? = null,
    val showOnline: Boolean = true,
    val pixelLevel: String = "LIGHT",
    val faceDarkness: Int = 40,
    val faceMinDarkness: Int = 0,
    val faceMinPixelLevel: String = "LIGHT",
    val memberIds: List<String> = emptyList(),
    val name: String? = null,
    val needsName: Boolean = false,
    val hasPassword: Boolean = false
)
