package com.valsarel.app.data

import kotlinx.serialization.Serializable

/** Herkese açık üye bilgisi; her alan opsiyonel. */
@Serializable
data class PublicMember(
    val gender: String? = null,
    val verified: Boolean = false,
    val name: String? = null,
    val age: Int? = null,
    val role: String? = null,
)
