package com.valsarel.app.data

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Request functions for profile data, contacts, reactions, posts and badges.
// The members used here but declared with the rest of the class:
//
// private suspend fun call(method: String, path: String, body: RequestBody? = null): String
// private fun JsonObject.body(): RequestBody
// private fun list(xs: List<String>): JsonArray
// private fun enc(s: String): String
// suspend fun notifications(before: String? = null): NotificationsResp
class Api {
    /**
     * Unknown response fields are skipped instead of failing decoding, and absent nullable fields
     * decode as null.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /**
     * The query is encoded so that characters like "&" or spaces stay inside the q parameter.
     */
    suspend fun search(q: String): List<SearchItem> =
        json.decodeFromString(call("GET", "search?q=" + enc(q)))

    // --- Users & profiles ---
    suspend fun profileFriends(profileId: String): List<MiniProfile> =
        json.decodeFromString(call("GET", "profiles/$profileId/friends"))

    suspend fun profilePosts(profileId: String, cursor: String? = null): FeedResp {
        // With no cursor the path has no query string at all, which gives the first page. The
        // cursor is encoded so its characters cannot break the URL.
        val q = if (cursor == null) "" else "?cursor=" + enc(cursor)
        return json.decodeFromString(call("GET", "profiles/$profileId/posts$q"))
    }

    suspend fun profilePhotos(profileId: String): List<PhotoItem> =
        json.decodeFromString(call("GET", "profiles/$profileId/photos"))

    suspend fun contactsStatus() = json.decodeFromString<ContactsStatus>(call("GET", "privacy/contacts"))
    /**
     * Sends the hashes as a JSON array under "hashes" and returns the resulting status.
     */
    suspend fun setContacts(hashes: List<String>) = json.decodeFromString<ContactsStatus>(
        call("POST", "privacy/contacts", buildJsonObject { put("hashes", list(hashes)) }.body()))
    suspend fun clearContacts() = json.decodeFromString<ContactsStatus>(call("DELETE", "privacy/contacts"))

    // --- Reactions ---
    suspend fun react(postId: String, reaction: String) =
        json.decodeFromString<LikeResult>(
            call("POST", "posts/$postId/like", buildJsonObject { put("reaction", reaction) }.body()))

    /**
     * Removes the reaction with DELETE on the same path react posts to.
     */
    suspend fun unreact(postId: String) =
        json.decodeFromString<LikeResult>(call("DELETE", "posts/$postId/like"))

    suspend fun reactions(postId: String): List<ReactionEntry> =
        json.decodeFromString(call("GET", "posts/$postId/reactions"))

    suspend fun post(postId: String) = json.decodeFromString<PostItem>(call("GET", "posts/$postId"))

    suspend fun badges() = json.decodeFromString<Badges>(call("GET", "badges"))
}
