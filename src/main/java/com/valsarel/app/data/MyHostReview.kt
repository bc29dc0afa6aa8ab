/*
 * Carries an integer rating and optional text, serializable with kotlinx.serialization.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * Decoding can omit text, which then becomes null, but rating is required.
 */
@Serializable
data class MyHostReview(
    val rating: Int,
    val text: String? = null
)
