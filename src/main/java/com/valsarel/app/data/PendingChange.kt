package com.valsarel.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Alteração pendente, com o payload proposto e quem a solicitou. */
@Serializable
data class PendingChange(
    val id: String,
    val requestedBy: String,
    val payload: JsonObject,
    val mine: Boolean = false,
    val createdAt: String
)
