/*
 * Groups event cards into six named, serializable lists.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * Each list defaults to empty, so missing keys still decode.
 */
@Serializable
data class EventExplore(
    val featured: List<EventCard> = emptyList(),
    val invited: List<EventCard> = emptyList(),
    val nearby: List<EventCard> = emptyList(),
    val popular: List<EventCard> = emptyList(),
    val recent: List<EventCard> = emptyList(),
    val upcoming: List<EventCard> = emptyList()
)
