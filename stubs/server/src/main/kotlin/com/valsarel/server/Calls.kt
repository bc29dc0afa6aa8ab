// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import io.javalin.Javalin
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * A one-to-one call in a chat: RINGING on the callee profile's phones until one of them answers
 * (ACTIVE), it is declined or it rings out (MISSED); then ENDED, DECLINED or MISSED.
 */
class Call(val id: String, val chat: Conversation, val kind: String, val caller: User) {
    val callee: String = chat.other(caller.profileId!!)
    @Volatile var status = "RINGING"
    @Volatile var answeredBy: User? = null
    var answeredAt = 0L

    val live get() = status == "RINGING" || status == "ACTIVE"

    /** [user] is on this call: its caller, or on the callee's side while it rings, or the one who answered. */
    fun has(user: User) = live && (user.id == caller.id || (user.profileId == callee && (status == "RINGING" || answeredBy?.id == user.id)))
}

/** Calls: start, answer, decline, end, the active one; the app's WebRTC signals pass through the live socket. */
object Calls {
    const val RING_MS = 45_000L
    val calls = ConcurrentHashMap<String, Call>()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "ring-out").apply { isDaemon = true } }

    private fun of(user: User, id: String) = calls[id]?.takeIf { user.id == it.caller.id || user.profileId == it.callee }
        ?: throw ApiError(404, "This call is no longer there.", "NOT_FOUND")

    private fun start(call: Call) = buildJsonObject {
        put("callId", call.id); put("iceServers", JsonArray(emptyList())); put("kind", call.kind)
    }

    private fun event(type: String, call: Call, vararg more: Pair<String, JsonElement>) =
        JsonObject(mapOf("type" to JsonPrimitive(type), "callId" to JsonPrimitive(call.id)) + more)

    /** Ends [call] as [status]: every phone of both sides but [by]'s hears it, and the chat keeps a record. */
    fun end(call: Call, status: String, by: User?) {
        synchronized(call) {
            if (!call.live) return
            call.status = status
        }
        for (u in call.chat.users) if (u.id != by?.id) Hub.send(u.id, event("call_ended", call, "status" to JsonPrimitive(status)))
        val what = if (call.kind == "VIDEO") "video call" else "voice call"
        val seconds = if (call.answeredAt > 0) (System.currentTimeMillis() - call.answeredAt) / 1000 else 0
        val text = when (status) {
            "MISSED" -> "Missed $what"
            "DECLINED" -> "Declined $what"
            else -> "${what.replaceFirstChar { it.uppercase() }} · %d:%02d".format(seconds / 60, seconds % 60)
        }
        Chats.post(call.chat, call.caller, "CALL", text, buildJsonObject {
            put("callKind", call.kind); put("status", status); put("seconds", seconds)
        })
    }

    fun routes(app: Javalin) = app.apply {
        // A signal goes to the other end of an answered call only: the caller's to the phone that answered.
        Hub.handlers["call_signal"] = { user, frame ->
            val call = (frame["callId"] as? JsonPrimitive)?.content?.let(calls::get)
            val to = when (user.id) {
                call?.caller?.id -> call.answeredBy
                call?.answeredBy?.id -> call.caller
                else -> null
            }
            if (call?.status == "ACTIVE" && to != null) Hub.send(to.id, event("call_signal", call, "data" to (frame["data"] ?: JsonNull)))
        }
        post("/api/calls") { ctx ->
            val user = ctx.user()
            val b = ctx.jsonBody()
            val chat = Chats.of(user, b.text("conversationId", "the chat"))
            val kind = b.text("kind", "the kind of call")
            if (kind != "AUDIO" && kind != "VIDEO") throw ApiError(400, "A call is a voice or a video call.", "BAD_KIND")
            if (!Friends.areFriends(chat.a, chat.b)) throw ApiError(403, "You can call friends only.", "NOT_FRIENDS")
            val call = Call(Store.newId(), chat, kind, user)
            synchronized(this) {
                if (calls.values.any { it.has(user) }) throw ApiError(409, "You are already on a call.", "BUSY")
                if (calls.values.any { it.live && (it.callee == call.callee || it.caller.profileId == call.callee) }) {
                    throw ApiError(409, "They are on another call. Try again later.", "PEER_BUSY")
                }
                calls[call.id] = call
            }
            Profiles.byId[call.callee]?.members?.forEach {
                Hub.send(it.id, event("call_incoming", call,
                    "conversationId" to JsonPrimitive(chat.id), "kind" to JsonPrimitive(kind), "from" to Profiles.mini(user.profile!!)))
            }
            timer.schedule({ if (call.status == "RINGING") end(call, "MISSED", null) }, RING_MS, TimeUnit.MILLISECONDS)
            ctx.reply(start(call))
        }
        post("/api/calls/{id}/answer") { ctx ->
            val user = ctx.user()
            val call = of(user, ctx.pathParam("id"))
            synchronized(call) {
                if (user.profileId != call.callee) throw ApiError(403, "Only the one called can answer.", "NOT_CALLEE")
                if (call.status != "RINGING") throw ApiError(409, "This call has ended.", "CALL_OVER")
                call.status = "ACTIVE"; call.answeredBy = user; call.answeredAt = System.currentTimeMillis()
            }
            // The caller starts the offer; the callee's other phones stand down.
            (listOf(call.caller) + Profiles.byId[call.callee]!!.members).forEach {
                Hub.send(it.id, event("call_answered", call, "byUserId" to JsonPrimitive(user.id)))
            }
            ctx.reply(start(call))
        }
        post("/api/calls/{id}/decline") { ctx ->
            val user = ctx.user()
            val call = of(user, ctx.pathParam("id"))
            if (user.profileId != call.callee) throw ApiError(403, "Only the one called can decline.", "NOT_CALLEE")
            if (call.status != "RINGING") throw ApiError(409, "This call has ended.", "CALL_OVER")
            end(call, "DECLINED", user)
            ctx.reply(buildJsonObject {})
        }
        post("/api/calls/{id}/end") { ctx ->
            val user = ctx.user()
            val call = of(user, ctx.pathParam("id"))
            // Hanging up a ringing call: the caller leaves it missed, the callee declines it.
            val status = if (call.status == "ACTIVE") "ENDED" else if (user.id == call.caller.id) "MISSED" else "DECLINED"
            end(call, status, user)
            ctx.reply(buildJsonObject {})
        }
        get("/api/calls/active") { ctx ->
            val user = ctx.user()
            val call = calls.values.firstOrNull { it.has(user) }
            ctx.reply(buildJsonObject {
                put("call", call?.let { c ->
                    val incoming = user.profileId == c.callee
                    buildJsonObject {
                        put("callId", c.id); put("conversationId", c.chat.id); put("kind", c.kind); put("status", c.status)
                        put("incoming", incoming)
                        put("from", Profiles.mini(Profiles.byId[if (incoming) c.caller.profileId!! else c.callee]!!))
                    }
                } ?: JsonNull)
            })
        }
    }
}
