/*
 * Holds an event category as a serializable id and label pair.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EventCategoryItem(
    val id: String,
    val label: String
)
