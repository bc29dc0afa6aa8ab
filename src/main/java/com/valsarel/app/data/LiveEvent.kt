package com.valsarel.app.data

import kotlinx.serialization.json.JsonObject

/** Evento da live (`LiveEvent`): tipo + payload JSON. */
data class LiveEvent(val type: String, val body: JsonObject)
