package com.valsarel.app.data

import kotlinx.serialization.Serializable

// ── Search ────────────────────────────────────────────────────────────────────

/** One entry in a search result list. */
@Serializable
data class SearchItem(
    val id: String,
    val handle: String,
    val kind: String,
    val category: String,
    val city: String? = null,
    val avatarUrl: String? = null,
    val verified: Boolean = false,
    val score: Int = 0,
    val friend: Boolean = false,
    val names: String? = null,
    val people: List<Person> = emptyList(),
    val verifiedCouple: Boolean = false,
)
