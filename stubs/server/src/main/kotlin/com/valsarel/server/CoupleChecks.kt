// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import io.javalin.Javalin
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A couple's request for a video check: staff see both partners live, then verify the couple or not. */
class CoupleCheck(val id: String, val profileId: String, val preferredTime: String?) {
    val createdAt = Store.now()
    /** REQUESTED, APPROVED or REJECTED. */
    var status = "REQUESTED"
    var decidedAt: String? = null
    var note: String? = null
}

/** Couple verification: a couple asks for it, staff are alerted and decide. */
object CoupleChecks {
    val checks = ConcurrentHashMap<String, CoupleCheck>()

    /** Whether staff verified the couple [p]. */
    fun verified(p: Profile) = checks.values.any { it.profileId == p.id && it.status == "APPROVED" }

    fun routes(app: Javalin) = app.apply {
        // Both partners must have joined; the staff get the ADMIN_COUPLE_CHECK alert.
        post("/api/profiles/me/couple-verification") { ctx ->
            val p = Friends.myProfile(ctx.user())
            if (p.kind != "COUPLE" || p.memberIds.size < 2) throw ApiError(409, "Only a couple whose partners both joined can be verified.", "NOT_COUPLE")
            val time = (ctx.jsonBody()["preferredTime"] as? JsonPrimitive)?.content?.trim()?.take(100)
            val check = synchronized(this) {
                if (checks.values.any { it.profileId == p.id && it.status == "REQUESTED" }) throw ApiError(409, "Your request is already waiting.", "ALREADY_REQUESTED")
                CoupleCheck(Store.newId(), p.id, time).also { checks[it.id] = it }
            }
            Notifications.add(Store.users.values.filter { it.role != "MEMBER" }, "ADMIN_COUPLE_CHECK", p, "MODERATION", check.id)
            ctx.reply(buildJsonObject { put("ok", true) })
        }
        get("/api/admin/couple-verifications") { ctx ->
            ctx.staff()
            ctx.reply(JsonArray(checks.values.filter { it.status == "REQUESTED" }.sortedBy { it.createdAt }.mapNotNull { c ->
                Profiles.byId[c.profileId]?.let { p ->
                    buildJsonObject { put("id", c.id); put("status", c.status); put("createdAt", c.createdAt); put("preferredTime", c.preferredTime); put("profile", Profiles.mini(p)) }
                }
            }))
        }
        // The couple hears the verdict, with the staff's note.
        post("/api/admin/couple-verifications/{id}/decide") { ctx ->
            ctx.staff()
            val c = checks[ctx.pathParam("id")]?.takeIf { it.status == "REQUESTED" } ?: throw ApiError(404, "This check was already decided.", "NOT_FOUND")
            val b = ctx.jsonBody()
            val approve = (b["approve"] as? JsonPrimitive)?.booleanOrNull ?: throw ApiError(400, "Please approve or reject.", "MISSING_FIELD")
            c.note = (b["note"] as? JsonPrimitive)?.content?.trim()?.ifEmpty { null }
            c.status = if (approve) "APPROVED" else "REJECTED"
            c.decidedAt = Store.now()
            Profiles.byId[c.profileId]?.let { p ->
                Notifications.add(p.members, if (approve) "COUPLE_CHECK_APPROVED" else "COUPLE_CHECK_REJECTED", null, "COUPLE_CHECK", c.id,
                    c.note?.let { buildJsonObject { put("note", it) } })
            }
            ctx.reply(buildJsonObject { put("ok", true) })
        }
    }
}
