package com.valsarel.app.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Api {

    private val json = Json {
        // Lets the server add response fields without breaking decoding into the existing models.
        ignoreUnknownKeys = true
        // With this off, nullable fields the server leaves out decode as null instead of failing,
        // and nulls are left out when encoding.
        explicitNulls = false
    }

    // POST /events/:id/request - asks for a place at the event, with consent and an optional note.
    suspend fun requestEvent(id: String, note: String): EventDetail =
        json.decodeFromString(
            EventDetail.serializer(),
            call("POST", "events/$id/request",
                body(buildJsonObject {
                    // Consent is always sent as true, so calling this counts as giving it.
                    put("consent", true)
                    // Blank or whitespace-only notes are left out rather than sent as empty
                    // strings.
                    if (note.isNotBlank()) put("note", note)
                })))

    // POST /events/:id/withdraw - drop out / cancel my request.
    suspend fun withdrawEvent(id: String): EventDetail =
        json.decodeFromString(EventDetail.serializer(),
            call("POST", "events/$id/withdraw"))

    // POST /events/:id/participants/:profileId {action} - host decides.
    suspend fun decideParticipant(id: String, profileId: String, action: String): EventDetail =
        json.decodeFromString(
            EventDetail.serializer(),
            call("POST", "events/$id/participants/$profileId",
                body(buildJsonObject { put("action", action) })))

    // POST /events/:id/invitations {profileIds[]} - host invites profiles.
    suspend fun inviteToEvent(id: String, profileIds: List<String>): InviteResponse =
        json.decodeFromString(
            InviteResponse.serializer(),
            call("POST", "events/$id/invitations",
                body(buildJsonObject { put("profileIds", list(profileIds)) })))

    // POST /events/:id/invitations/:invId/cancel - host cancels an invite.
    suspend fun cancelEventInvite(id: String, invId: String): EventDetail =
        json.decodeFromString(EventDetail.serializer(),
            call("POST", "events/$id/invitations/$invId/cancel"))

    // POST /events/:id/invitations/:invId/resend - re-notify an invite.
    suspend fun resendEventInvite(id: String, invId: String): EventDetail =
        json.decodeFromString(EventDetail.serializer(),
            call("POST", "events/$id/invitations/$invId/resend"))

    // POST /events/:id/invitation/decline - invitee declines (no body).
    suspend fun declineEventInvite(id: String) {
        // The reply body is never read, so nothing is decoded here.
        call("POST", "events/$id/invitation/decline")
    }

    // POST /events/:id/review {rating, text?} - my rating+review for an event.
    suspend fun reviewEvent(id: String, rating: Int, text: String): EventDetail =
        json.decodeFromString(EventDetail.serializer(),
            call("POST", "events/$id/review", body(buildJsonObject {
                // The rating is passed through unchecked, so any range rule must come from the
                // caller or the server.
                put("rating", rating)
                // Blank review text is left out, so a rating can be sent on its own.
                if (text.isNotBlank()) put("text", text)
            })))

    // POST /events/:id/chat -> {groupId} of the event's chat.
    suspend fun openEventChat(id: String): String =
        json.decodeFromString(GroupIdResp.serializer(),
            call("POST", "events/$id/chat")).groupId

    // POST /reviews/:id/report - flag a review, with a reason and optional details.
    suspend fun reportReview(id: String, reason: String, details: String) {
        // The reply is discarded, as with declining an invite.
        call("POST", "reviews/$id/report", body(buildJsonObject {
            put("reason", reason)
            if (details.isNotBlank()) put("details", details)
        }))
    }

    // GET /hosts/:profileId/reviews - a host's ratings + reviews.
    suspend fun hostReviews(profileId: String): HostReviews =
        json.decodeFromString(HostReviews.serializer(),
            call("GET", "hosts/$profileId/reviews"))

    // GET /meet-invites - my meet invites.
    suspend fun meetInvites(): MeetInvites =
        json.decodeFromString(MeetInvites.serializer(), call("GET", "meet-invites"))

    // POST /meet-invites - send a meeting request to another profile.
    // `at` is an ISO-8601 instant; city and note are sent only when not blank.
    suspend fun sendMeetInvite(toProfileId: String, atIso: String, place: String,
                               city: String, note: String): MeetInvites =
        json.decodeFromString(MeetInvites.serializer(),
            call("POST", "meet-invites", body(buildJsonObject {
                put("toProfileId", toProfileId)
                // The string is sent as given, so the caller must already have formatted it as an
                // ISO-8601 instant.
                put("at", atIso)
                put("place", place)
                // Blank city and note are left out rather than sent empty.
                if (city.isNotBlank()) put("city", city)
                if (note.isNotBlank()) put("note", note)
            })))

}
