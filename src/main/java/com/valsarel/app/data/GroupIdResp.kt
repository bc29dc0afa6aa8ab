/*
 * Serializable wrapper carrying a single group identifier string.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class GroupIdResp(
    val groupId: String
)
