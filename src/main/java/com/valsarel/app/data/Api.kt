package com.valsarel.app.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Turns an error response body into a friendly message. Prefers the server's own,
 * human sentence; never surfaces raw infrastructure text.
 * Returns (message, errorCode?).
 */
fun errorMessage(json: Json, text: String, status: Int): Pair<String, String?> {
    // For example, 503 gives the server-side message, 429 the retry message, and 404 the generic
    // one.
    val fallback = when {
        status >= 500 -> "Something went wrong on our side. Please try again in a moment."
        status == 429 -> "Too many tries. Please wait a little and try again."
        else -> "Something went wrong. Please try again."
    }
    // A body that is not a JSON object, including empty or non-JSON text, yields the fallback and
    // no errorCode.
    val obj: JsonObject = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
        ?: return fallback to null

    val errorCode = (obj["code"] as? JsonPrimitive)?.contentOrNull
    // The first issue's message wins; otherwise "message" may be a string, an object, or an array.
    val fromIssues = (obj["issues"] as? JsonArray)?.firstOrNull()
        ?.let { (it as? JsonObject)?.get("message")?.let { m -> m.jsonPrimitive.contentOrNull } }
    val raw = fromIssues ?: when (val m = obj["message"]) {
        is JsonPrimitive -> m.contentOrNull
        is JsonObject -> m["message"]?.let { (it as? JsonPrimitive)?.contentOrNull }
        is JsonArray -> (m.firstOrNull() as? JsonPrimitive)?.contentOrNull
        else -> null
    }

    // Generic server text such as "Internal server error" or anything starting "Error " is
    // replaced by the fallback, while errorCode is still returned.
    val message = raw?.takeIf {
        !it.equals("Internal server error", ignoreCase = true) &&
            !it.startsWith("Error ")
    } ?: fallback
    return message to errorCode
}
