package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * Un item de descubrimiento: un usuario individual o un perfil cuya lista de [people]
 * reúne a sus integrantes.
 */
@Serializable
data class DiscoverItem(
    val id: String,
    val handle: String,
    val kind: String,
    val category: String,
    val city: String? = null,
    val experience: String = "CURIOUS",
    val verified: Boolean = false,
    val avatarUrl: String? = null,
    val score: Int = 0,
    val common: List<String> = emptyList(),
    val desires: List<String>? = null,
    val names: String? = null,
    val people: List<Person> = emptyList(),
    val verifiedCouple: Boolean = false,
    val premium: Boolean = false,
    val official: Boolean = false,
)
