package com.valsarel.app.data

import kotlinx.serialization.Serializable

/** A suggested handle, if any, and whether it is already taken. */
@Serializable
data class HandleSuggestion(
    val handle: String? = null,
    val taken: Boolean = false
)
