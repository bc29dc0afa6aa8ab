package com.valsarel.app.data

import kotlinx.serialization.Serializable

/** Avis sur un hôte. */
@Serializable
data class HostReview(
    val id: String? = null,
    val rating: Int,
    val text: String? = null,
    val at: String? = null,
    val by: MiniProfile? = null,
    val mine: Boolean = false,
)
