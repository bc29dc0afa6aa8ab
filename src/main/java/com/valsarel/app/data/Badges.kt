/*
 * Holds three serializable counts; any count missing from decoded input becomes zero.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Badges(
    val notifications: Int = 0,
    val messages: Int = 0,
    val requests: Int = 0,
)
