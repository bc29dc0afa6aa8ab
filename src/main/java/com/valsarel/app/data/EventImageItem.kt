/*
 * Serializable image record with an id and url; cover and processing flags default to false.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EventImageItem(
    val id: String,
    val url: String,
    val cover: Boolean = false,
    val processing: Boolean = false,
)
