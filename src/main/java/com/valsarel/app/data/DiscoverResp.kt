/*
 * Serializable response carrying total, page and a list of DiscoverItem entries.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DiscoverResp(val total: Int, val page: Int, val items: List<DiscoverItem>)
