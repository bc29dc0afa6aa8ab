package com.valsarel.app.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request

class Api {
    suspend fun answerMeet(id: String, accept: Boolean): MeetInvites =
        json.decodeFromString(call("POST", "meet-invites/$id/answer", body(buildJsonObject { put("accept", accept) })))

    suspend fun cancelMeet(id: String): MeetInvites =
        json.decodeFromString(call("POST", "meet-invites/$id/cancel"))

    suspend fun saveEvent(id: String, saved: Boolean) {
        call("POST", "events/$id/save", body(buildJsonObject { put("saved", saved) }))
    }

    suspend fun reportEvent(id: String, reason: String, details: String) {
        call(
            "POST", "events/$id/report",
            body(buildJsonObject {
                put("reason", reason)
                // Blank details are left out of the body rather than sent as an empty field.
                if (details.isNotBlank()) put("details", details)
            })
        )
    }

    // ── Group chat ─────────────────────────────────────────────────────────────

    suspend fun groupChats(): List<GroupChatRow> =
        json.decodeFromString(call("GET", "group-chats"))

    suspend fun groupMessages(id: String, before: String? = null): GroupMessagesResp {
        // A null cursor sends no query string at all; a given cursor is URL-encoded.
        val q = before?.let { "?before=" + enc(it) }.orEmpty()
        return json.decodeFromString(call("GET", "groups/$id/messages$q"))
    }

    suspend fun sendGroupMessage(id: String, text: String): GroupMessage =
        json.decodeFromString(
            call("POST", "groups/$id/messages", body(buildJsonObject { put("text", text) }))
        )

    suspend fun deleteGroupMessage(id: String, messageId: String) {
        call("DELETE", "groups/$id/messages/$messageId")
    }

    // ── Chat delivery/read state ─────────────────────────────────────────────

    suspend fun markChatRead(id: String) { call("POST", "chat/conversations/$id/read") }
    suspend fun markChatDelivered() { call("POST", "chat/delivered") }

    // ── Delete a chat message ────────────────────────────────────────────────

    suspend fun deleteMessage(id: String) { call("DELETE", "chat/messages/$id") }

    // ── Chat photo ───────────────────────────────────────────────────────────

    fun chatPhotoUrl(messageId: String): String = url("chat/messages/$messageId/photo")

    // Downloads the raw photo bytes of a chat message on the IO dispatcher.
    suspend fun chatPhoto(messageId: String): ByteArray = withContext(Dispatchers.IO) {
        // Network failures surface as ApiException with code 0, so callers can tell "no
        // connection" apart from any HTTP status.
        val resp = try {
            // This bypasses call() because the response is raw image bytes, not JSON to decode.
            http.newCall(Request.Builder().url(chatPhotoUrl(messageId)).build()).execute()
        } catch (e: IOException) {
            throw ApiException("No internet connection. Check your connection and try again.", 0)
        }
        // use closes the response on both the error and success paths.
        resp.use { r ->
            if (!r.isSuccessful) {
                // A missing error body becomes an empty string, so the message is built from the
                // status code alone.
                val msg = errorMessage(json, r.body?.string().orEmpty(), r.code)
                throw ApiException(msg.first, r.code, msg.second)
            }
            // The bytes are read inside use, before the body is closed.
            r.body!!.bytes()
        }
    }

    // ── Reports ──────────────────────────────────────────────────────────────

    suspend fun reportMessage(messageId: String, reason: String, details: String?) {
        call(
            "POST", "reports",
            body(buildJsonObject {
                put("reason", reason)
                put("targetMessageId", messageId)
                // Both null and blank details leave the field out.
                if (!details.isNullOrBlank()) put("details", details)
            }),
        )
    }

    // ── Calls ────────────────────────────────────────────────────────────────

    suspend fun startCall(conversationId: String, kind: String): CallStart =
        json.decodeFromString(
            call("POST", "calls", body(buildJsonObject {
                put("conversationId", conversationId)
                put("kind", kind)
            }))
        )

    suspend fun answerCall(callId: String): CallStart =
        json.decodeFromString(call("POST", "calls/$callId/answer"))

    suspend fun declineCall(callId: String) { call("POST", "calls/$callId/decline") }
}
