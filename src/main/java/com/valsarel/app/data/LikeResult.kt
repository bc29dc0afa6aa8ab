/*
 * Serializable result of a like action: liked state, like count, optional reaction.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LikeResult(val liked: Boolean, val likes: Int, val myReaction: String? = null)
