/*
 * Serializable tallies of friends, posts and mutual; any missing field decodes as zero.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Counts(
    val friends: Int = 0,
    val posts: Int = 0,
    val mutual: Int = 0,
)
