/*
 * Serializable holder for a friends list and three request lists, each defaulting to empty when
 * missing from decoded input.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FriendsResp(
    val friends: List<FriendEntry> = emptyList(),
    val incoming: List<FriendReq> = emptyList(),
    val outgoing: List<FriendReq> = emptyList(),
    val awaitingYou: List<FriendReq> = emptyList(),
)
