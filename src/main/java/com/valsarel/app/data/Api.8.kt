package com.valsarel.app.data

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

// This file is one excerpt of the Api class. It holds the request functions for reels,
// posts, profile settings, photos and suggestions; most of them decode a JSON reply.
// Members declared elsewhere in the class that this part uses:
//   private suspend fun call(method: String, path: String, body: RequestBody?): String
//   private fun JsonObject.body(): RequestBody
//   private fun enc(s: String): String
class Api {
    /**
     * Reply fields that the model classes lack are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    suspend fun suggestions(limit: Int = 20): List<Suggestion> =
        json.decodeFromString(ListSerializer(Suggestion.serializer()), call("GET", "suggestions?limit=$limit", null))

    suspend fun dismissSuggestion(profileId: String) {
        call("POST", "suggestions/$profileId/dismiss", null)
    }

    // Reels
    suspend fun reels(cursor: String?, profileId: String?) = json.decodeFromString(
        FeedResp.serializer(),
        call("GET", "reels?" + listOfNotNull(cursor?.let { "cursor=${enc(it)}" }, profileId?.let { "profileId=$it" }).joinToString("&"), null)
    )
    suspend fun createReel(caption: String, video: RequestBody, tags: List<String> = emptyList(), extras: PostExtras = PostExtras()) = json.decodeFromString(
        CreatePostResult.serializer(),
        call("POST", "reels", MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            // Parts are sent in call order, so the extras come before the caption, tags and video.
            extras.addTo(this)
            // A blank caption sends no caption part at all.
            if (caption.isNotBlank()) addFormDataPart("caption", caption)
            // Tags go as one comma-joined field, and an empty list sends none.
            if (tags.isNotEmpty()) addFormDataPart("tags", tags.joinToString(","))
            addFormDataPart("video", "reel.mp4", video)
        }.build())
    )

    // Multipart-форма с фото и дополнительными полями
    private fun photoPart(field: String, bytes: ByteArray, extra: Map<String, String> = emptyMap()): okhttp3.RequestBody {
        val b = MultipartBody.Builder().setType(MultipartBody.FORM)
        extra.forEach { (k, v) -> b.addFormDataPart(k, v) }
        b.addFormDataPart(field, "photo.jpg", bytes.toRequestBody("image/*".toMediaType()))
        return b.build()
    }
    /**
     * A null level is written as an explicit JSON null, not left out.
     */
    suspend fun pixelLevel(level: String?) = json.decodeFromString(
        Me.serializer(),
        call("POST", "auth/settings", buildJsonObject { put("pixelLevel", level) }.body())
    )
    // Скрытие областей на медиа поста; каждая рамка — [x, y, w, h]
    suspend fun hideAreas(postId: String, mediaId: String, boxes: List<List<Float>>) = json.decodeFromString(
        PostItem.serializer(),
        call("POST", "posts/$postId/hide-areas", buildJsonObject {
            put("mediaId", mediaId)
            // Each box must hold at least four numbers, read as x, y, w and h; a shorter list
            // throws IndexOutOfBoundsException, and values past the fourth are dropped. An empty
            // list sends an empty array.
            put("boxes", buildJsonArray { boxes.forEach { b -> add(buildJsonObject {
                put("x", b[0]); put("y", b[1]); put("w", b[2]); put("h", b[3])
            }) } })
        }.body())
    )

    suspend fun publish(postId: String) = json.decodeFromString(
        CreatePostResult.serializer(), call("POST", "posts/$postId/publish", null)
    )
    suspend fun faceDarkness(percent: Int) = json.decodeFromString(
        Me.serializer(), call("POST", "auth/settings", buildJsonObject { put("faceDarkness", percent) }.body())
    )

    // Приватность: показывать ли меня в «кто онлайн»
    suspend fun settings(showOnline: Boolean) = json.decodeFromString(
        Me.serializer(), call("POST", "auth/settings", buildJsonObject { put("showOnline", showOnline) }.body())
    )

    suspend fun removeProfilePhoto(which: String) = json.decodeFromString(
        UploadResult.serializer(), call("DELETE", "profiles/me/photo/$which", null)
    )

    /**
     * which goes into the path unencoded.
     */
    suspend fun uploadProfilePhoto(which: String, bytes: ByteArray) = json.decodeFromString(
        UploadResult.serializer(), call("POST", "profiles/me/photo/$which", photoPart("photo", bytes))
    )

}
