// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import io.javalin.Javalin
import io.javalin.websocket.WsContext
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** The live socket at /api/ws: every frame is one JSON object with a string "type". */
object Hub {
    private val sockets = ConcurrentHashMap<String, MutableSet<WsContext>>()

    /** Handlers of the frames the app sends, by type (the calls area adds "call_signal"); others are dropped. */
    val handlers = ConcurrentHashMap<String, (User, JsonObject) -> Unit>()

    /** When each user's last socket closed. */
    val lastSeen = ConcurrentHashMap<String, String>()

    /** Sends [event] to every open socket of the user [userId]. */
    fun send(userId: String, event: JsonObject) {
        val text = event.toString()
        sockets[userId]?.forEach { runCatching { it.send(text) } }
    }

    /** Whether the user has a live socket open now. */
    fun online(userId: String) = !sockets[userId].isNullOrEmpty()

    /** Whether an account of [p] that shows itself online ("Show me online", see Settings) has a live socket open now. */
    fun online(p: Profile) = p.members.any { it.showOnline && online(it.id) }

    /** The app's Presence of [p] as others see it: online, and when its accounts that show it were last. */
    fun presence(p: Profile) = buildJsonObject {
        put("online", online(p))
        put("lastSeenAt", p.members.filter { it.showOnline }.mapNotNull { lastSeen[it.id] }.maxOrNull())
    }

    fun routes(app: Javalin) = app.apply {
        // A missing or unknown token fails the upgrade with a 401, before any socket opens.
        wsBeforeUpgrade("/api/ws") { it.attribute("user", it.user()) }
        ws("/api/ws") { ws ->
            ws.onConnect { ctx ->
                val user = ctx.attribute<User>("user")!!
                sockets.computeIfAbsent(user.id) { ConcurrentHashMap.newKeySet() }.add(ctx)
                ctx.send(buildJsonObject { put("type", "ready") }.toString())
            }
            ws.onMessage { ctx ->
                val frame = runCatching { Json.parseToJsonElement(ctx.message()).jsonObject }.getOrNull() ?: return@onMessage
                val type = (frame["type"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return@onMessage
                handlers[type]?.invoke(ctx.attribute<User>("user")!!, frame)
            }
            ws.onClose { ctx ->
                val user = ctx.attribute<User>("user")!!
                sockets[user.id]?.remove(ctx)
                lastSeen[user.id] = Store.now()
            }
        }
    }
}
