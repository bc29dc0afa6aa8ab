/*
 * Serializable row pairing a MiniProfile with a role string that defaults to MEMBER.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class GroupMemberRow(val role: String = "MEMBER", val profile: MiniProfile)
