package com.valsarel.app.data

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Api {
    /**
     * ignoreUnknownKeys lets responses carry fields the models lack without failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = true }

    // ---- Calls ----
    suspend fun endCall(callId: String) { runCatching { call("POST", "calls/$callId/end") } }
    suspend fun activeCall(): ActiveCallResp = json.decodeFromString(
        ActiveCallResp.serializer(), call("GET", "calls/active"))

    // ---- Stories ----
    suspend fun stories(): List<StoryGroup> = json.decodeFromString(
        ListSerializer(StoryGroup.serializer()), call("GET", "stories"))
    suspend fun createStory(bytes: ByteArray, caption: String, tags: List<String> = emptyList()): UploadResult =
        json.decodeFromString(UploadResult.serializer(),
            call("POST", "stories", photoPart("photo", bytes, buildMap {
                // A blank caption leaves the field out instead of sending whitespace.
                if (caption.isNotBlank()) this["caption"] = caption
                // Tags go as one comma-joined field: ["a", "b"] becomes "a,b". An empty list sends
                // no field.
                if (tags.isNotEmpty()) this["tags"] = tags.joinToString(",")
            })))
    /** Remove yourself from a post someone else tagged you in. */
    suspend fun untagMe(postId: String) { call("POST", "posts/$postId/untag-me") }
    /** Hide areas on a profile photo. */
    suspend fun hideProfilePhotoAreas(which: String, boxes: List<List<Float>>): UploadResult {
        // Each box needs at least four values in x, y, w, h order: [0.1, 0.2, 0.3, 0.4] becomes
        // {"x":0.1,"y":0.2,"w":0.3,"h":0.4}. Fewer throws IndexOutOfBoundsException, and extra
        // values are dropped.
        val arr = buildJsonArray { for (b in boxes) add(buildJsonObject { put("x", b[0]); put("y", b[1]); put("w", b[2]); put("h", b[3]) }) }
        return json.decodeFromString(UploadResult.serializer(),
            call("POST", "profiles/me/photo/$which/hide-areas", body(buildJsonObject { put("boxes", arr) })))
    }

    /** Hide areas on a story. */
    suspend fun hideStoryAreas(storyId: String, boxes: List<List<Float>>) {
        val arr = buildJsonArray { for (b in boxes) add(buildJsonObject { put("x", b[0]); put("y", b[1]); put("w", b[2]); put("h", b[3]) }) }
        call("POST", "stories/$storyId/hide-areas", body(buildJsonObject { put("boxes", arr) }))
    }
    suspend fun viewStory(id: String) { call("POST", "stories/$id/view") }
    suspend fun storyViewers(id: String): List<StoryViewer> = json.decodeFromString(
        ListSerializer(StoryViewer.serializer()), call("GET", "stories/$id/viewers"))
    suspend fun deleteStory(id: String) { call("DELETE", "stories/$id") }

    // ---- Admin review ----
    suspend fun reviewMedia(): List<ReviewMedia> = json.decodeFromString(
        ListSerializer(ReviewMedia.serializer()), call("GET", "admin/review/media"))
    suspend fun reviewPosts(): List<ReviewPost> = json.decodeFromString(
        ListSerializer(ReviewPost.serializer()), call("GET", "admin/review/posts"))
    /**
     * This only builds the URL and makes no request.
     */
    fun originalUrl(mediaId: String): String = url("admin/media/$mediaId/original")
    suspend fun markFaces(mediaId: String, boxes: List<FloatArray>) {
        // Same four-value x, y, w, h rule as the other box lists, but each box is a FloatArray.
        val arr = buildJsonArray { for (b in boxes) add(buildJsonObject { put("x", b[0]); put("y", b[1]); put("w", b[2]); put("h", b[3]) }) }
        call("POST", "admin/media/$mediaId/mark-faces", body(buildJsonObject { put("boxes", arr) }))
    }
    suspend fun rejectMedia(mediaId: String, reason: String) {
        call("POST", "admin/media/$mediaId/reject", body(buildJsonObject { put("reason", reason) }))
    }
    suspend fun decidePost(postId: String, approve: Boolean, reason: String? = null) {
        // The reason key is left out entirely when null rather than sent as JSON null.
        call("POST", "admin/posts/$postId/decide",
            body(buildJsonObject { put("approve", approve); if (reason != null) put("reason", reason) }))
    }

    // ---- Live ----
    /** Base ws(s) websocket URL for live features. */
    fun liveUrl(): String = url("ws").replaceFirst("http", "ws")
    /** Serializes a JSON element to its compact string form. */
    fun raw(e: JsonElement): String = e.toString()
}
