package com.valsarel.app.data

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class Api {
    private val json: Json

    // Block & unfriend
    suspend fun unfriend(profileId: String) { call("DELETE", "friends/$profileId") }
    suspend fun block(profileId: String) {
        val b = buildJsonObject { put("profileId", profileId) }
        call("POST", "blocks", body(b))
    }

    suspend fun report(reason: String, profileId: String? = null, postId: String? = null,
                       details: String? = null, messageId: String? = null) {
        // A messageId takes precedence: the report goes to reportMessage with only reason and
        // details, and profileId and postId are dropped.
        if (messageId != null) return reportMessage(messageId, reason, details)
        val b = buildJsonObject {
            put("reason", reason)
            profileId?.let { put("targetProfileId", it) }
            postId?.let { put("targetPostId", it) }
            // Blank details are left out rather than sent as an empty string.
            details?.takeIf { it.isNotBlank() }?.let { put("details", it) }
        }
        call("POST", "reports", body(b))
    }

    suspend fun feed(cursor: String?): FeedResp {
        // A null cursor requests the first page. Otherwise the cursor is encoded into the query.
        val q = if (cursor != null) "?cursor=${enc(cursor)}" else ""
        return json.decodeFromString(FeedResp.serializer(), call("GET", "feed$q"))
    }
    suspend fun myPosts(): List<PostItem> =
        json.decodeFromString(ListSerializer(PostItem.serializer()), call("GET", "posts/mine"))
    suspend fun comments(postId: String): List<CommentItem> =
        json.decodeFromString(ListSerializer(CommentItem.serializer()), call("GET", "posts/$postId/comments"))
    suspend fun comment(postId: String, text: String) {
        call("POST", "posts/$postId/comments", body(buildJsonObject { put("text", text) }))
    }
    suspend fun deletePost(postId: String) { call("DELETE", "posts/$postId") }
    suspend fun blurFacesLater(postId: String) { call("POST", "posts/$postId/blur-faces") }

    // createPost takes one or more photos; each is sent as a "photos" part.
    suspend fun createPost(
        caption: String,
        photos: List<ByteArray>,
        tags: List<String> = emptyList(),
        extras: PostExtras = PostExtras()
    ): CreatePostResult {
        val b = MultipartBody.Builder().setType(MultipartBody.FORM)
        // Extras are added before caption, tags and media, so their parts come first in the form.
        extras.addTo(b)
        // A blank caption sends no caption part.
        if (caption.isNotBlank()) b.addFormDataPart("caption", caption)
        // Tags travel as one comma-joined field, e.g. ["a","b"] becomes "a,b".
        if (tags.isNotEmpty()) b.addFormDataPart("tags", tags.joinToString(","))
        // Files are named by index (photo0.jpg, photo1.jpg, …). An empty list adds no photos part.
        photos.forEachIndexed { i, jpeg ->
            b.addFormDataPart(
                "photos",
                "photo$i.jpg",
                jpeg.toRequestBody("image/*".toMediaType())
            )
        }
        val txt = call("POST", "posts", b.build())
        return json.decodeFromString(CreatePostResult.serializer(), txt)
    }

    // ---- Active now ----
    suspend fun activeNow(): List<ActivePerson> =
        json.decodeFromString(ListSerializer(ActivePerson.serializer()), call("GET", "active-now"))

    // ---- Notes ----
    suspend fun notes(): List<NoteItem> =
        json.decodeFromString(ListSerializer(NoteItem.serializer()), call("GET", "notes"))
    suspend fun setNote(text: String) {
        call("POST", "notes", body(buildJsonObject { put("text", text) }))
    }
    /**
     * Deletes the caller's own note, addressed as "me".
     */
    suspend fun deleteNote() { call("DELETE", "notes/me") }

    // Video post (multipart).
    suspend fun createVideoPost(
        caption: String,
        video: RequestBody,
        tags: List<String> = emptyList(),
        extras: PostExtras = PostExtras()
    ): CreatePostResult {
        val b = MultipartBody.Builder().setType(MultipartBody.FORM)
        extras.addTo(b)
        if (caption.isNotBlank()) b.addFormDataPart("caption", caption)
        if (tags.isNotEmpty()) b.addFormDataPart("tags", tags.joinToString(","))
        // The part is always named video.mp4, whatever the body holds.
        b.addFormDataPart("video", "video.mp4", video)
        val txt = call("POST", "posts/video", b.build())
        return json.decodeFromString(CreatePostResult.serializer(), txt)
    }

    // ---- Live streaming ----

    suspend fun liveList(): List<LiveItem> =
        json.decodeFromString(ListSerializer(LiveItem.serializer()), call("GET", "live"))
}
