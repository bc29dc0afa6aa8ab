package com.valsarel.app.data

import kotlinx.serialization.Serializable

/** Bir mesajın tepki yanıtı. */
@Serializable
data class ReactResp(val messageId: String, val reactions: List<ChatReaction> = emptyList())
