// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import io.javalin.Javalin
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** An invitation to meet: PENDING, then ACCEPTED, DECLINED or CANCELLED. */
class MeetInvite(val id: String, val from: String, val to: String, val at: String, val place: String, val city: String?, val note: String?) {
    var status = "PENDING"
    val createdAt = Store.now()
}

/** Invitations to meet, between friends. */
object Meets {
    val invites = ConcurrentHashMap<String, MeetInvite>()

    /** [me]'s incoming and outgoing invitations, newest first; each names the other side. */
    private fun lists(me: String) = buildJsonObject {
        for ((name, mine) in listOf("incoming" to false, "outgoing" to true)) put(name, buildJsonArray {
            invites.values.filter { (if (mine) it.from else it.to) == me }.sortedByDescending { it.createdAt }.forEach { i ->
                add(buildJsonObject {
                    put("id", i.id); put("at", i.at); put("place", i.place); put("city", i.city); put("note", i.note)
                    put("status", i.status); put("mine", mine); put("profile", Profiles.mini(Profiles.byId[if (mine) i.to else i.from]!!))
                })
            }
        })
    }

    fun routes(app: Javalin) = app.apply {
        get("/api/meet-invites") { ctx -> ctx.reply(lists(Friends.myProfile(ctx.user()).id)) }
        post("/api/meet-invites") { ctx ->
            val me = Friends.myProfile(ctx.user()).id
            val b = ctx.jsonBody()
            val to = b.text("toProfileId", "who to meet")
            if (!Friends.areFriends(me, to)) throw ApiError(403, "You can invite your friends only.", "NOT_FRIENDS")
            val at = runCatching { Instant.parse(b.text("at", "when to meet")) }.getOrNull()?.takeIf { it > Instant.now() }
                ?: throw ApiError(400, "Please pick a time to come.", "BAD_TIME")
            fun opt(k: String) = (b[k] as? JsonPrimitive)?.content?.trim()?.ifEmpty { null }?.take(300)
            val i = MeetInvite(Store.newId(), me, to, at.toString(), b.text("place", "where to meet").take(200), opt("city"), opt("note"))
            invites[i.id] = i
            ctx.reply(lists(me))
        }
        post("/api/meet-invites/{id}/answer") { ctx ->
            val me = Friends.myProfile(ctx.user()).id
            val i = invites[ctx.pathParam("id")]?.takeIf { it.to == me } ?: throw ApiError(404, "This invitation is no longer there.", "NOT_FOUND")
            val accept = (ctx.jsonBody()["accept"] as? JsonPrimitive)?.booleanOrNull ?: throw ApiError(400, "Please accept or decline.", "MISSING_FIELD")
            if (i.status != "PENDING") throw ApiError(409, "This invitation was already answered.", "ALREADY_ANSWERED")
            i.status = if (accept) "ACCEPTED" else "DECLINED"
            ctx.reply(lists(me))
        }
        post("/api/meet-invites/{id}/cancel") { ctx ->
            val me = Friends.myProfile(ctx.user()).id
            val i = invites[ctx.pathParam("id")]?.takeIf { it.from == me } ?: throw ApiError(404, "This invitation is no longer there.", "NOT_FOUND")
            if (i.status !in setOf("PENDING", "ACCEPTED")) throw ApiError(409, "This invitation is already closed.", "CLOSED")
            i.status = "CANCELLED"
            ctx.reply(lists(me))
        }
    }
}
