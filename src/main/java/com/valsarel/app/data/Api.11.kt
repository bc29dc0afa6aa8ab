package com.valsarel.app.data

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request

/** HTTP client for the LIBER backend. */
class Api {

    /** Build a query string from key/value pairs (nulls and blanks skipped). */
    private fun q(vararg kv: Pair<String, String?>): String {
        // Null and blank values are dropped rather than sent as an empty "k=".
        val parts = kv.mapNotNull { (k, v) ->
            if (v.isNullOrBlank()) null
            else "$k=${enc(v)}"
        }
        // With no usable pairs this returns "" so the path gets no bare "?". For example, q("a" to
        // null, "b" to "x") gives "?b=x".
        return if (parts.isEmpty()) "" else "?" + parts.joinToString("&")
    }

    // ── Chat: voice, disappearing ───────────────────────────────────────

    /**
     * Raw bytes of a voice note, fetched with a direct OkHttp call on the
     * shared client instead of going through the JSON decoder.
     */
    suspend fun chatVoice(messageId: String): ByteArray = withContext(Dispatchers.IO) {
        val response = try {
            val req = Request.Builder().url(url("chat/messages/$messageId/voice")).build()
            http.newCall(req).execute()
        } catch (e: IOException) {
            // Only failures while connecting and executing are mapped here, with code 0 standing
            // for "no HTTP status". Errors while reading the body later are not caught by this
            // block.
            throw ApiException("No internet connection. Check your connection and try again.", 0)
        }
        // `use` closes the response on both the success and the throw path.
        response.use { resp ->
            if (!resp.isSuccessful) {
                // The error body is read before the response closes. A missing body becomes "" so
                // errorMessage still gets a string.
                val (msg, detail) = errorMessage(json, resp.body?.string().orEmpty(), resp.code)
                throw ApiException(msg, resp.code, detail)
            }
            resp.body!!.bytes()
        }
    }

    suspend fun setDisappear(id: String, hours: Int) =
        json.decodeFromString<Conversation>(
            call("POST", "chat/conversations/$id/disappear", body(buildJsonObject { put("hours", hours) }))
        )

    // ── Groups ──────────────────────────────────────────────────────────

    suspend fun groups(audience: String? = null, city: String? = null, mine: Boolean = false) =
        json.decodeFromString<List<GroupCard>>(
            call("GET", "groups" + q("audience" to audience, "city" to city, "mine" to if (mine) "1" else null))
        )

    suspend fun group(id: String) = json.decodeFromString<GroupDetail>(call("GET", "groups/$id"))

    suspend fun createGroup(name: String, about: String, city: String, audience: String, approval: Boolean) =
        json.decodeFromString<GroupDetail>(
            call("POST", "groups", body(buildJsonObject {
                put("name", name)
                put("about", about)
                put("city", city)
                put("audience", audience)
                put("approval", approval)
            }))
        )

    suspend fun joinGroup(id: String) = json.decodeFromString<GroupDetail>(call("POST", "groups/$id/join"))

    /**
     * The response text is discarded.
     */
    suspend fun leaveGroup(id: String) {
        call("POST", "groups/$id/leave")
    }

    suspend fun closeGroup(id: String) {
        call("DELETE", "groups/$id")
    }

    suspend fun decideGroupMember(id: String, profileId: String, approve: Boolean) =
        json.decodeFromString<GroupDetail>(
            call("POST", "groups/$id/members/$profileId", body(buildJsonObject { put("approve", approve) }))
        )

    suspend fun inviteToGroup(id: String, profileId: String) {
        call("POST", "groups/$id/invite", body(buildJsonObject { put("profileId", profileId) }))
    }

    suspend fun groupInvites() = json.decodeFromString<List<GroupInvite>>(call("GET", "group-invites"))

    suspend fun answerGroupInvite(id: String, accept: Boolean) {
        call("POST", "groups/$id/invite/answer", body(buildJsonObject { put("accept", accept) }))
    }

    suspend fun eventPermissions() = json.decodeFromString<EventPermissions>(call("GET", "events/permissions"))

}
