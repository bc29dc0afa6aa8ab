/*
 * Serializable list of group messages; absent fields decode as an empty list and null.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class GroupMessagesResp(
    val items: List<GroupMessage> = emptyList(),
    val nextBefore: String? = null
)
