/*
 * Serializable record decoded in lists by Api.activeNow; id, handle and kind have no defaults, so
 * each must be present.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ActivePerson(
    val id: String,
    val handle: String,
    val kind: String,
    val city: String? = null,
    val avatarUrl: String? = null,
    val category: String? = null,
    val friend: Boolean = false,
    val names: String? = null,
    val people: List<Person> = emptyList(),
    val verifiedCouple: Boolean = false,
)
