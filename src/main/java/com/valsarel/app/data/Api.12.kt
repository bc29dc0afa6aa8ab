package com.valsarel.app.data

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Wraps the backend's event endpoints: fetching, creating, updating, publishing, registering,
// cancelling and deleting events, and managing their photos and cover image.
class Api {
    /**
     * Unknown response fields are ignored so extra backend fields don't fail decoding; defaults
     * are encoded so default-valued fields are still sent.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    suspend fun eventExplore(): EventExplore = json.decodeFromString(call("GET", "events/explore"))
    /**
     * The q parameter shadows the query-builder member, so this.q is needed to reach it. The past
     * flag is always sent as "when", either "past" or "upcoming".
     */
    suspend fun eventList(section: String = "all", q: String? = null, city: String? = null, category: String? = null, date: String? = null, who: String? = null, past: Boolean = false, page: Int = 1): EventListPage =
        json.decodeFromString(call("GET", "events" + this.q(
            "section" to section, "q" to q, "city" to city, "category" to category, "date" to date, "who" to who, "when" to (if (past) "past" else "upcoming"), "page" to page.toString())))
    suspend fun eventOrganizer(): OrganizerDashboard = json.decodeFromString(call("GET", "events/organizer"))
    suspend fun eventDetail(id: String): EventDetail = json.decodeFromString(call("GET", "events/$id"))
    suspend fun createEvent(body: JsonObject): EventDetail = json.decodeFromString(call("POST", "events", body(body)))
    suspend fun updateEvent(id: String, body: JsonObject): EventDetail = json.decodeFromString(call("PUT", "events/$id", body(body)))
    suspend fun publishEvent(id: String): EventDetail = json.decodeFromString(call("POST", "events/$id/publish"))
    suspend fun eventRegistration(id: String, open: Boolean): EventDetail =
        json.decodeFromString(call("POST", "events/$id/registration", body(buildJsonObject { put("open", open) })))
    /**
     * A blank reason is left out, so the body is then an empty JSON object rather than carrying an
     * empty string.
     */
    suspend fun cancelEvent(id: String, reason: String) { call("POST", "events/$id/cancel", body(buildJsonObject { if (reason.isNotBlank()) put("reason", reason) })) }
    suspend fun deleteEvent(id: String) { call("DELETE", "events/$id") }
    /**
     * The image bytes go in a part named "photo".
     */
    suspend fun addEventPhoto(id: String, bytes: ByteArray): EventDetail =
        json.decodeFromString(call("POST", "events/$id/photos", photoPart("photo", bytes)))
    suspend fun setEventCover(id: String, imageId: String): EventDetail =
        json.decodeFromString(call("POST", "events/$id/photos/$imageId/cover"))
    suspend fun removeEventPhoto(id: String, imageId: String): EventDetail =
        json.decodeFromString(call("DELETE", "events/$id/photos/$imageId"))

}
