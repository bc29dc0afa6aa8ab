/*
 * One serializable page of event cards, with its paging values.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * Defaults let missing fields decode as an empty page.
 */
@Serializable
data class EventListPage(
    val items: List<EventCard> = emptyList(),
    val page: Int = 1,
    val total: Int = 0,
    val hasMore: Boolean = false,
)
