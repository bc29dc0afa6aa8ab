// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import io.javalin.http.ContentType
import io.javalin.http.Context
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * A request that fails: [status], the sentence the app shows as it is (so never "Error …" or
 * "Internal server error", which the app swaps for its own), and an optional machine [code].
 */
class ApiError(val status: Int, message: String, val code: String? = null) : Exception(message)

fun errorBody(message: String, code: String?) = buildJsonObject {
    put("message", message)
    if (code != null) put("code", code)
}

fun Context.reply(body: JsonElement, status: Int = 200) {
    status(status).contentType(ContentType.APPLICATION_JSON).result(body.toString())
}

fun Context.jsonBody(): JsonObject = runCatching { Json.parseToJsonElement(body()).jsonObject }
    .getOrElse { throw ApiError(400, "The request must be a JSON object.", "BAD_REQUEST") }

/** The trimmed string field [name]; missing or blank → 400 asking for [what]. */
fun JsonObject.text(name: String, what: String): String =
    (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()?.ifEmpty { null }
        ?: throw ApiError(400, "Please enter $what.", "MISSING_FIELD")

fun bearer(authorization: String?): String? = authorization?.takeIf { it.startsWith("Bearer ") }?.substring(7)

/** The signed-in user of the request's Bearer token; 401 when it is missing or unknown. */
fun Context.user(): User = Store.userFor(bearer(header("Authorization")))
    ?: throw ApiError(401, "Please sign in again.", "UNAUTHORIZED")
