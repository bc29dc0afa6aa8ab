/*
 * Models one member record for kotlinx serialization; only userId and role are required, and all
 * other fields have defaults.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Member(
    val userId: String,
    val role: String,
    val gender: String? = null,
    val verified: Boolean = false,
    val you: Boolean = false,
    val displayName: String? = null,
    val age: Int? = null
)
