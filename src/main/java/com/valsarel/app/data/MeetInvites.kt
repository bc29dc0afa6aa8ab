/*
 * Groups invites into incoming and outgoing lists, each defaulting to empty.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MeetInvites(
    val incoming: List<MeetInviteItem> = emptyList(),
    val outgoing: List<MeetInviteItem> = emptyList(),
)
