// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import io.javalin.Javalin
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A member's report, kept for the moderators: why, and what it is about ([targetType] MESSAGE, POST or PROFILE). */
class Report(val by: User, val reason: String, val details: String?, val targetType: String, val targetId: String) {
    val id = Store.newId()
    val createdAt = Store.now()
}

/** Reports of chat messages, posts and profiles, and the app's crash reports. */
object Reports {
    val reports = CopyOnWriteArrayList<Report>()
    /** The crash reports that the app sends on its next launch (app, device, android, kind, where, trace), kept as they came. */
    val crashes = CopyOnWriteArrayList<JsonObject>()

    fun routes(app: Javalin) = app.apply {
        post("/api/reports") { ctx ->
            val user = ctx.user()
            val b = ctx.jsonBody()
            val reason = b.text("reason", "a reason")
            val details = (b["details"] as? JsonPrimitive)?.content?.trim()?.ifEmpty { null }?.take(2000)
            fun id(k: String) = (b[k] as? JsonPrimitive)?.content
            val report = when {
                id("targetMessageId") != null -> {
                    val (_, m) = Chats.find(user, id("targetMessageId")!!)
                    if (m.senderProfileId == user.profileId) throw ApiError(400, "You can't report your own message.", "OWN_MESSAGE")
                    Report(user, reason, details, "MESSAGE", m.id)
                }
                id("targetPostId") != null -> Report(user, reason, details, "POST", Posts.of(ctx, id("targetPostId")!!).id)
                id("targetProfileId") != null -> Report(user, reason, details, "PROFILE",
                    (Profiles.byId[id("targetProfileId")!!] ?: throw ApiError(404, "This profile no longer exists.", "NOT_FOUND")).id)
                else -> throw ApiError(400, "Please say what you are reporting.", "MISSING_FIELD")
            }
            reports += report
            ctx.reply(buildJsonObject { put("id", report.id) })
        }
        // Without a token: the app may have crashed signed out. Each report goes to the server's log too.
        post("/api/dev/crash-report") { ctx ->
            val b = ctx.jsonBody().also(crashes::add)
            System.err.println("App crash report:\n" + b.entries.joinToString("\n") { (k, v) -> "  $k: ${(v as? JsonPrimitive)?.content ?: v}" })
            ctx.reply(buildJsonObject { put("ok", true) })
        }
    }
}
