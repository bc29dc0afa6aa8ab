/*
 * Serializable list of profile viewers; missing fields decode as locked, with a count of zero and
 * no items.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ViewersResp(
    val locked: Boolean = true,
    val count: Int = 0,
    val items: List<ProfileViewer> = emptyList(),
)
