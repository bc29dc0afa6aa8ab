/*
 * Serializable feed page; nextCursor defaults to null when omitted from the payload.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable data class FeedResp(val items: List<PostItem>, val nextCursor: String? = null)
