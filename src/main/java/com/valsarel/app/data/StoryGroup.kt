/*
 * Holds one profile's story items, with two flags that default to false when absent.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StoryGroup(
    val profile: MiniProfile,
    val mine: Boolean = false,
    val allSeen: Boolean = false,
    val items: List<StoryItem>,
)
