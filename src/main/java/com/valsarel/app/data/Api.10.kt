package com.valsarel.app.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

// This part of the Api class holds the chat, message, story and notification
// calls, which build their request bodies and decode the responses.
//
// Members used here, declared in other parts:
//   private suspend fun call(method: String, path: String, body: RequestBody? = null): String
//   private fun body(jsonObject: JsonObject): RequestBody
//   private fun enc(s: String): String
//   private fun photoPart(field: String, bytes: ByteArray, extra: Map<String, String>): RequestBody
class Api(private val json: Json) {

    // notifications
    suspend fun notifications(before: String?) =
        json.decodeFromString<NotificationsResp>(call("GET", "notifications${if (before == null) "" else "?before=${enc(before)}"}"))
    /**
     * The response body is ignored.
     */
    suspend fun markNotificationsRead() { call("POST", "notifications/read") }
    suspend fun registerPush(token: String) {
        call("POST", "push/token", body(buildJsonObject { put("token", token) }))
    }

    // chat
    suspend fun conversations() = json.decodeFromString<List<Conversation>>(call("GET", "chat/conversations"))
    suspend fun clearChat(id: String) { call("POST", "chat/conversations/$id/clear") }
    suspend fun conversation(id: String) = json.decodeFromString<Conversation>(call("GET", "chat/conversations/$id"))
    suspend fun openChat(profileId: String) = json.decodeFromString<Conversation>(call("POST", "chat/with/$profileId"))
    /**
     * The before cursor is added as a query parameter, percent-encoded, only when non-null; null
     * fetches the first page.
     */
    suspend fun messages(id: String, before: String? = null) = json.decodeFromString<MessagesResp>(call("GET", "chat/conversations/$id/messages${if (before == null) "" else "?before=${enc(before)}"}"))
    suspend fun sendMessage(id: String, text: String, replyToId: String? = null): ChatMessage = json.decodeFromString(call("POST", "chat/conversations/$id/messages",
        body(buildJsonObject { put("text", text); if (replyToId != null) put("replyToId", replyToId) })))
    suspend fun sendChatPhoto(id: String, bytes: ByteArray, viewOnce: Boolean, replyToId: String? = null, blurFaces: Boolean = false): ChatMessage
    {
        // Both flags travel as the strings "true" or "false" in form fields, not as JSON booleans.
        val extra = mutableMapOf("viewOnce" to viewOnce.toString(), "blurFaces" to blurFaces.toString())
        // A null replyToId leaves the field out entirely rather than sending an empty value.
        if (replyToId != null) extra["replyToId"] = replyToId
        val body = photoPart("photo", bytes, extra)
        return json.decodeFromString(call("POST", "chat/conversations/$id/photo", body))
    }
    suspend fun reactToMessage(messageId: String, emoji: String): ReactResp = json.decodeFromString(
        call("POST", "chat/messages/$messageId/react", body(buildJsonObject { put("emoji", emoji) })))
    /**
     * The same call both likes and unlikes: liked goes as a JSON boolean.
     */
    suspend fun likeStory(id: String, liked: Boolean) { call("POST", "stories/$id/like", body(buildJsonObject { put("liked", liked) })) }
    suspend fun replyStory(id: String, text: String) { call("POST", "stories/$id/reply", body(buildJsonObject { put("text", text) })) }
    suspend fun sharePost(id: String, postId: String): ChatMessage = json.decodeFromString(
        call("POST", "chat/conversations/$id/share-post", body(buildJsonObject { put("postId", postId) })))
    suspend fun sendVoice(id: String, bytes: ByteArray, durationMs: Long, replyToId: String? = null): ChatMessage
    {
        // This builds its own multipart form instead of using photoPart, because the file part
        // needs an audio type and the duration field.
        val mp = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
            .addFormDataPart("durationMs", durationMs.toString())
        if (replyToId != null) mp.addFormDataPart("replyToId", replyToId)
        // The bytes are sent unchanged, labelled as voice.m4a with type audio/mp4.
        mp.addFormDataPart("voice", "voice.m4a", bytes.toRequestBody("audio/mp4".toMediaType()))
        return json.decodeFromString(call("POST", "chat/conversations/$id/voice", mp.build()))
    }

}
