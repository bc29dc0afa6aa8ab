package com.valsarel.app.data

import kotlinx.serialization.Serializable

/** Avis et statistiques d'un hôte. */
@Serializable
data class HostReviews(
    val stats: HostStats = HostStats(),
    val items: List<HostReview> = emptyList(),
)
