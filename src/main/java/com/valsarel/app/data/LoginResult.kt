/*
 * Serializable login result holding a required token and an isNew flag that defaults to false when
 * absent.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginResult(
    val token: String,
    val isNew: Boolean = false
)
