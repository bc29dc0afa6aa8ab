package com.valsarel.app.data

import kotlinx.serialization.Serializable

/** A small profile card: id, handle and kind are required, every other field may be missing. */
@Serializable
data class MiniProfile(
    val id: String,
    val handle: String,
    val kind: String,
    val city: String? = null,
    val status: String? = null,
    val avatarUrl: String? = null,
    val mutual: Boolean = false,
    val names: String? = null,
    val people: List<Person> = emptyList(),
    val verifiedCouple: Boolean = false,
    val premium: Boolean = false,
    val official: Boolean = false,
)
