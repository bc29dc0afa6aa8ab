package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * A photo in a chat.
 *
 * @property viewOnce true when the photo can only be viewed once.
 * @property available whether the photo can still be shown.
 * @property opened whether the photo has already been opened; false when omitted.
 * @property facesHidden number of hidden faces; optional.
 */
@Serializable
data class ChatPhoto(
    val viewOnce: Boolean,
    val available: Boolean,
    val opened: Boolean = false,
    val facesHidden: Int? = null,
)
