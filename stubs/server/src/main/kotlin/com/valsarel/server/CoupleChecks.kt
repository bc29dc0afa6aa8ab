// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import io.javalin.Javalin
import io.javalin.http.Context
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Couple verification by staff: the checks that couples asked for (ProfileSettings.checks), the
 * video call (staff start it, the couple publishes its camera over WHIP, staff watch over WHEP) and
 * the verdict. No media passes here: WHIP and WHEP answer the SDP (Lives.answer).
 */
object CoupleChecks {
    private val checks get() = ProfileSettings.checks

    /** The check of the path while it waits for a verdict; 404 otherwise. */
    private fun open(ctx: Context) = checks.firstOrNull { it.id == ctx.pathParam("id") && (it.status == "REQUESTED" || it.status == "LIVE") }
        ?: throw ApiError(404, "This check was already decided.", "NOT_FOUND")

    /** The signed-in couple's check that staff started; 409 otherwise. */
    private fun live(ctx: Context) = ProfileSettings.check(Friends.myProfile(ctx.user()))?.takeIf { it.status == "LIVE" }
        ?: throw ApiError(409, "Our team has not started your video check yet.", "NOT_LIVE")

    fun routes(app: Javalin) = app.apply {
        get("/api/admin/couple-verifications") { ctx ->
            ctx.staff()
            ctx.reply(JsonArray(checks.filter { it.status == "REQUESTED" || it.status == "LIVE" }.sortedBy { it.createdAt }.mapNotNull { c ->
                Profiles.byId[c.profileId]?.let { p ->
                    buildJsonObject { put("id", c.id); put("status", c.status); put("createdAt", c.createdAt); put("preferredTime", c.preferredTime); put("profile", Profiles.mini(p)) }
                }
            }))
        }
        // Staff go on the call: the couple may join from now on.
        post("/api/admin/couple-verifications/{id}/start") { ctx ->
            ctx.staff()
            val c = open(ctx)
            if (c.status == "REQUESTED") { c.status = "LIVE"; c.startedAt = Store.now() }
            ctx.reply(buildJsonObject {
                put("id", c.id); put("code", c.code); put("iceServers", JsonArray(emptyList()))
                put("whepUrl", "${ctx.scheme()}://${ctx.host()}/api/admin/couple-verifications/${c.id}/whep")
            })
        }
        post("/api/admin/couple-verifications/{id}/whep") { ctx ->
            ctx.staff()
            val c = open(ctx).takeIf { it.tracks.isNotEmpty() } ?: throw ApiError(409, "The couple has not joined yet.", "NOT_JOINED")
            Lives.answer(ctx, c.tracks)
        }
        post("/api/profiles/me/couple-verification/join") { ctx ->
            live(ctx)
            ctx.reply(buildJsonObject {
                put("whipUrl", "${ctx.scheme()}://${ctx.host()}/api/profiles/me/couple-verification/whip"); put("iceServers", JsonArray(emptyList()))
            })
        }
        post("/api/profiles/me/couple-verification/whip") { ctx ->
            val c = live(ctx)
            c.tracks = Lives.answer(ctx, emptyMap())
        }
        // The couple hears the verdict, with the staff's note.
        post("/api/admin/couple-verifications/{id}/decide") { ctx ->
            ctx.staff()
            val c = open(ctx)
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
