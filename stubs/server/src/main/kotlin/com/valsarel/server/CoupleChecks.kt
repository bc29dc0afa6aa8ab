// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import io.javalin.Javalin
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Couple verification by staff: the checks that couples asked for (ProfileSettings.checks), and the verdict. */
object CoupleChecks {
    private val checks get() = ProfileSettings.checks

    fun routes(app: Javalin) = app.apply {
        get("/api/admin/couple-verifications") { ctx ->
            ctx.staff()
            ctx.reply(JsonArray(checks.filter { it.status == "REQUESTED" || it.status == "LIVE" }.sortedBy { it.createdAt }.mapNotNull { c ->
                Profiles.byId[c.profileId]?.let { p ->
                    buildJsonObject { put("id", c.id); put("status", c.status); put("createdAt", c.createdAt); put("preferredTime", c.preferredTime); put("profile", Profiles.mini(p)) }
                }
            }))
        }
        // The couple hears the verdict, with the staff's note.
        post("/api/admin/couple-verifications/{id}/decide") { ctx ->
            ctx.staff()
            val c = checks.firstOrNull { it.id == ctx.pathParam("id") && (it.status == "REQUESTED" || it.status == "LIVE") } ?: throw ApiError(404, "This check was already decided.", "NOT_FOUND")
            val b = ctx.jsonBody()
            val approve = (b["approve"] as? JsonPrimitive)?.booleanOrNull ?: throw ApiError(400, "Please approve or reject.", "MISSING_FIELD")
            c.note = (b["note"] as? JsonPrimitive)?.content?.trim()?.ifEmpty { null }
            c.status = if (approve) "APPROVED" else "REJECTED"
            c.decidedAt = Store.now()
            Profiles.byId[c.profileId]?.let { p ->
                if (approve) p.verifiedCouple = true
                Notifications.add(p.members, if (approve) "COUPLE_CHECK_APPROVED" else "COUPLE_CHECK_REJECTED", null, "COUPLE_CHECK", c.id,
                    c.note?.let { buildJsonObject { put("note", it) } })
            }
            ctx.reply(buildJsonObject { put("ok", true) })
        }
    }
}
