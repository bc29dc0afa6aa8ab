package com.valsarel.app.data

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP client for the Liber REST API.
 */
class Api(private val session: Session) {

    /** Fired on a 401 while a session token is set. */
    var onUnauthorized: (() -> Unit)? = null

    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false   // omit null-valued keys so the server sees "absent"
        coerceInputValues = true
    }

    val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val req = chain.request().newBuilder()
                .apply { session.token?.let { header("Authorization", "Bearer $it") } }
                .build()
            chain.proceed(req)
        }
        .build()

    private val jsonType = "application/json".toMediaType()

    /** Build an absolute API URL from a path relative to the API base (e.g. "list/minimal"). */
    fun url(path: String): String = session.apiBase + path.trimStart(*charArrayOf())

    /** Build an absolute URL for a server media path (served outside the `api/` prefix). */
    fun mediaUrl(serverPath: String): String =
        session.apiBase.removeSuffix("api/") + serverPath.trimStart(*charArrayOf())

    /** When set, requests run inline on the calling thread instead of on [Dispatchers.IO]. */
    var synchronousForPreview: Boolean = false

    /**
     * Core request. Throws [ApiException] carrying the server's message on a non-2xx,
     * and fires [onUnauthorized] on a 401 while signed in.
     */
    private suspend fun call(method: String, path: String, body: RequestBody? = null): String {
        if (synchronousForPreview) return callNow(method, path, body)
        return withContext(Dispatchers.IO) { callNow(method, path, body) }
    }

    private fun callNow(method: String, path: String, body: RequestBody?): String {
        val req = Request.Builder()
            .url(url(path))
            .method(method, body ?: if (method == "GET" || method == "DELETE") null else "{}".toRequestBody(jsonType))
            .build()
        val resp = try {
            http.newCall(req).execute()
        } catch (e: IOException) {
            throw ApiException("No internet connection. Check your connection and try again.", 0)
        }
        resp.use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) {
                if (r.code == 401 && session.token != null) onUnauthorized?.invoke()
                val (msg, code) = errorMessage(json, text, r.code)
                throw ApiException(msg, r.code, code)
            }
            return text
        }
    }

    private fun body(obj: JsonObject): RequestBody = obj.toString().toRequestBody(jsonType)

    private fun list(xs: List<String>): JsonArray = buildJsonArray {
        for (s in xs) add(JsonPrimitive(s))
    }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    // ── Handles ───────────────────────────────────────────────────────────────

    suspend fun handleSuggestion(): HandleSuggestion =
        json.decodeFromString(HandleSuggestion.serializer(), call("GET", "profiles/handle-suggestion"))

    suspend fun handleFree(handle: String): Boolean =
        json.decodeFromString(HandleFree.serializer(), call("GET", "profiles/handle-free?handle=${enc(handle)}")).free

    // ── Auth ──────────────────────────────────────────────────────────────────

    /** Which login channels this server offers. */
    suspend fun loginMethods(): LoginMethods =
        json.decodeFromString(LoginMethods.serializer(), call("GET", "auth/methods"))

    /** Ask the server to send a login OTP to [phone]. */
    suspend fun requestOtp(phone: String): OtpRequestResult =
        json.decodeFromString(
            OtpRequestResult.serializer(),
            call("POST", "auth/otp/request", body(buildJsonObject { put("phone", phone) })),
        )

    /** Ask the server to send a WhatsApp login OTP to [phone]. */
    suspend fun whatsappOtp(phone: String): OtpRequestResult =
        json.decodeFromString(
            OtpRequestResult.serializer(),
            call("POST", "auth/whatsapp/request", body(buildJsonObject { put("phone", phone) })),
        )

    /** Ask the server to send an email login OTP to [email]. */
    suspend fun emailOtp(email: String): OtpRequestResult =
        json.decodeFromString(
            OtpRequestResult.serializer(),
            call("POST", "auth/email/request", body(buildJsonObject { put("email", email) })),
        )

    /** Verify an email login OTP. */
    suspend fun verifyEmailOtp(email: String, code: String): LoginResult =
        json.decodeFromString(
            LoginResult.serializer(),
            call("POST", "auth/email/verify", body(buildJsonObject { put("email", email); put("code", code) })),
        )

}
