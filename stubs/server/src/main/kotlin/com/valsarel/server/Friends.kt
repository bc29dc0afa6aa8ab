// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import io.javalin.Javalin
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * A friend request between two profiles. One sent by a partner of a couple waits for the other
 * partner's approval (AWAITING_PARTNER) before the other side sees it (PENDING); one to a couple is
 * accepted once both partners have accepted it ([acceptedBy] is the first).
 */
class FriendRequest(val id: String, val from: String, val to: String, val message: String?, val sentBy: String) {
    var status = "PENDING"
    val createdAt: String = Store.now()
    var since: String? = null
    var acceptedBy: String? = null
}

/** Friends and friend requests. */
object Friends {
    val requests = ConcurrentHashMap<String, FriendRequest>()

    private fun between(a: String, b: String) =
        requests.values.filter { (it.from == a && it.to == b) || (it.from == b && it.to == a) }

    /** ACCEPTED, PENDING or AWAITING_PARTNER request between the two profiles, if any. */
    fun live(a: String, b: String) = between(a, b).firstOrNull { it.status in setOf("ACCEPTED", "PENDING", "AWAITING_PARTNER") }

    fun areFriends(a: String, b: String) = live(a, b)?.status == "ACCEPTED"

    /** The profile ids of [profileId]'s friends. */
    fun of(profileId: String): List<String> = requests.values.filter { it.status == "ACCEPTED" && (it.from == profileId || it.to == profileId) }
        .map { if (it.from == profileId) it.to else it.from }

    /** Whether [user] approved [r] and it waits for their partner: they sent it, or accepted it for their couple. */
    fun youApproved(r: FriendRequest, user: User) =
        (r.status == "AWAITING_PARTNER" && r.sentBy == user.id) || (r.status == "PENDING" && r.acceptedBy == user.id)

    /** The app's FriendReq of [r] as [user] sees it. */
    fun request(r: FriendRequest, user: User) = buildJsonObject {
        put("id", r.id)
        put("fromProfileId", r.from)
        put("toProfileId", r.to)
        put("status", r.status)
        put("message", r.message)
        put("fromProfile", Profiles.mini(Profiles.byId[r.from]!!))
        put("toProfile", Profiles.mini(Profiles.byId[r.to]!!))
        put("youApproved", youApproved(r, user))
    }

    /** The signed-in user's own profile; 400 before they have one. */
    fun myProfile(user: User) = user.profile ?: throw ApiError(400, "Please make your profile first.", "NO_PROFILE")

    fun routes(app: Javalin) = app.apply {
        get("/api/friends") { ctx ->
            val user = ctx.user()
            val me = myProfile(user).id
            val mine = requests.values.filter { it.from == me || it.to == me }.sortedByDescending { it.createdAt }
            ctx.reply(buildJsonObject {
                putJsonArray("friends") {
                    for (r in mine.filter { it.status == "ACCEPTED" }) add(buildJsonObject {
                        put("requestId", r.id); put("since", r.since)
                        put("profile", Profiles.mini(Profiles.byId[if (r.from == me) r.to else r.from]!!))
                    })
                }
                putJsonArray("incoming") { mine.filter { it.to == me && it.status == "PENDING" }.forEach { add(request(it, user)) } }
                putJsonArray("outgoing") { mine.filter { it.from == me && it.status in setOf("PENDING", "AWAITING_PARTNER") }.forEach { add(request(it, user)) } }
                putJsonArray("awaitingYou") { mine.filter { it.from == me && it.status == "AWAITING_PARTNER" && it.sentBy != user.id }.forEach { add(request(it, user)) } }
            })
        }
        post("/api/friends/requests") { ctx ->
            val user = ctx.user()
            val b = ctx.jsonBody()
            val from = myProfile(user)
            val to = Profiles.byId[b.text("toProfileId", "who to add")] ?: throw ApiError(404, "This profile no longer exists.", "NOT_FOUND")
            if (to.id == from.id) throw ApiError(400, "You can't add yourself.", "SELF")
            if (People.blocked(from.id, to.id)) throw ApiError(404, "This profile is not available.", "NOT_FOUND")
            val r = synchronized(this) {
                val live = live(from.id, to.id)
                when {
                    live?.status == "ACCEPTED" -> throw ApiError(409, "You are already friends.", "ALREADY_FRIENDS")
                    // They asked first: asking back accepts.
                    live?.status == "PENDING" && live.from == to.id -> live.also { it.status = "ACCEPTED"; it.since = Store.now() }
                    live != null -> throw ApiError(409, "A request is already waiting.", "ALREADY_REQUESTED")
                    to.status == "PAUSED" -> throw ApiError(409, "This profile is paused: nobody can send it a request now.", "PAUSED")
                    Profiles.category(from) == "SINGLE_MALE" && !to.allowSingleMaleRequests ->
                        throw ApiError(403, "This profile takes no friend requests from single men.", "NO_SINGLE_MEN")
                    else -> FriendRequest(Store.newId(), from.id, to.id, (b["message"] as? JsonPrimitive)?.content?.trim()?.take(300), user.id)
                        .also { if (from.memberIds.size > 1) it.status = "AWAITING_PARTNER" }.also { requests[it.id] = it }
                }
            }
            notify(r, user)
            ctx.reply(buildJsonObject { put("ok", true) })
        }
        post("/api/friends/requests/{id}/{action}") { ctx ->
            val user = ctx.user()
            val me = myProfile(user).id
            val r = requests[ctx.pathParam("id")]?.takeIf { it.from == me || it.to == me }
                ?: throw ApiError(404, "This request is no longer there.", "NOT_FOUND")
            val before = r.status
            synchronized(this) {
                when (ctx.pathParam("action")) {
                    // A couple's first accept waits for the other partner's.
                    "accept" -> if (r.to == me && r.status == "PENDING" && r.acceptedBy != user.id) {
                        if (r.acceptedBy == null && user.profile!!.memberIds.size > 1) r.acceptedBy = user.id else { r.status = "ACCEPTED"; r.since = Store.now() }
                    } else gone()
                    // The receiver declines; the sender (or their partner) takes it back.
                    "decline", "reject" -> if (r.status in setOf("PENDING", "AWAITING_PARTNER")) r.status = if (r.to == me) "DECLINED" else "CANCELLED" else gone()
                    "approve-send" -> if (r.from == me && r.status == "AWAITING_PARTNER" && r.sentBy != user.id) r.status = "PENDING" else gone()
                    else -> throw ApiError(400, "Unknown action.", "BAD_ACTION")
                }
            }
            if (r.status != before) notify(r, user)
            ctx.reply(buildJsonObject { put("ok", true) })
        }
    }

    /** Tells the side that [r] now waits for (the receiver, or the sender's partner), or its sender once it is accepted. */
    private fun notify(r: FriendRequest, by: User) {
        val from = Profiles.byId[r.from] ?: return
        val to = Profiles.byId[r.to] ?: return
        when (r.status) {
            "PENDING" -> Notifications.add(to.members, "FRIEND_REQUEST", from, "REQUESTS", r.id)
            "AWAITING_PARTNER" -> Notifications.add(from.members - by, "PARTNER_REQUEST", to, "REQUESTS", r.id)
            "ACCEPTED" -> Notifications.add(from.members, "FRIEND_ACCEPTED", to)
        }
    }

    private fun gone(): Nothing = throw ApiError(409, "This request was already answered.", "ALREADY_ANSWERED")
}
