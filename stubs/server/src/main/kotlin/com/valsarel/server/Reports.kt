// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import io.javalin.Javalin
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A member's report, kept for the moderators: why, and what it is about ([targetType] MESSAGE…). */
class Report(val by: User, val reason: String, val details: String?, val targetType: String, val targetId: String) {
    val id = Store.newId()
    val createdAt = Store.now()
}

/** Reports; each area that can be reported adds its target here (chat messages so far). */
object Reports {
    val reports = CopyOnWriteArrayList<Report>()

    fun routes(app: Javalin) = app.apply {
        post("/api/reports") { ctx ->
            val user = ctx.user()
            val b = ctx.jsonBody()
            val reason = b.text("reason", "a reason")
            val details = (b["details"] as? JsonPrimitive)?.content?.trim()?.ifEmpty { null }?.take(2000)
            val messageId = (b["targetMessageId"] as? JsonPrimitive)?.content
                ?: throw ApiError(400, "Please say what you are reporting.", "MISSING_FIELD")
            val (_, m) = Chats.find(user, messageId)
            if (m.senderProfileId == user.profileId) throw ApiError(400, "You can't report your own message.", "OWN_MESSAGE")
            val report = Report(user, reason, details, "MESSAGE", m.id)
            reports += report
            ctx.reply(buildJsonObject { put("id", report.id) })
        }
    }
}
