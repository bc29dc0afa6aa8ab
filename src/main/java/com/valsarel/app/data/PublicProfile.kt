package com.valsarel.app.data

import kotlinx.serialization.Serializable

/** Публичный профиль. */
@Serializable
data class PublicProfile(
    val id: String,
    val handle: String,
    val kind: String,
    val category: String,
    val bio: String? = null,
    val city: String? = null,
    val experience: String = "CURIOUS",
    val lookingFor: List<String> = emptyList(),
    val status: String = "ACTIVE",
    val avatarUrl: String? = null,
    val coverUrl: String? = null,
    val members: List<PublicMember> = emptyList(),
    val verified: Boolean = false,
    val desires: List<String>? = null,
    val limits: List<String>? = null,
    val match: MatchInfo? = null,
    val friendship: Friendship = Friendship(),
    val counts: Counts = Counts(),
    val presence: Presence? = null,
    val allowSingleMaleRequests: Boolean = false,
    val names: String? = null,
    val verifiedCouple: Boolean = false,
    val canSeeFriends: Boolean = false,
    val official: Boolean = false,
)
