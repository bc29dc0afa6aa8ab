package com.valsarel.app.data

import kotlinx.serialization.Serializable

// Perfil completo del usuario autenticado: incluye members, status, pausa y las preferencias de card.
@Serializable
data class MyProfile(
    val id: String,
    val kind: String,
    val handle: String,
    val bio: String? = null,
    val city: String? = null,
    val lookingFor: List<String> = emptyList(),
    val experience: String = "CURIOUS",
    val desiresVisibility: String = "ALL_VERIFIED",
    val allowSingleMaleRequests: Boolean = false,
    val status: String,
    val pausedByUserId: String? = null,
    val avatarUrl: String? = null,
    val coverUrl: String? = null,
    val members: List<Member> = emptyList(),
    val names: String? = null,
    val verifiedCouple: Boolean = false,
    val friendsVisibility: String = "EVERYONE",
    val handleChangedAt: String? = null,
)
