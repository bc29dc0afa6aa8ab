package com.valsarel.app.data

import kotlinx.serialization.Serializable

// Modalità di accesso disponibili.
@Serializable
data class LoginMethods(
    val whatsapp: Boolean = false,
    val sms: Boolean = true,
    val google: Boolean = true,
    val email: Boolean = false,
)
