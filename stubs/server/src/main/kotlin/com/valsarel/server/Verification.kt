// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import io.javalin.Javalin
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** One 18+ check of an account: MANUAL (a selfie and an ID photo that staff look at) or MOCK (test builds). */
class AgeCheck(val userId: String, val provider: String, val photos: List<String>) {
    val id = Store.newId()
    val createdAt = Store.now()
    /** PENDING, APPROVED or REJECTED. */
    var status = "PENDING"
    var reason: String? = null
    var decidedAt: String? = null
}

/** The 18+ age verification: status, the photos' upload, and the test builds' instant decision. */
object Verification {
    val checks = ConcurrentHashMap<String, AgeCheck>()

    private fun last(user: User) = checks.values.filter { it.userId == user.id }.maxByOrNull { it.createdAt }

    /** UNVERIFIED, PENDING, REJECTED, or VERIFIED once any check was approved. */
    fun ageStatus(user: User): String =
        if (checks.values.any { it.userId == user.id && it.status == "APPROVED" }) "VERIFIED" else last(user)?.status ?: "UNVERIFIED"

    private fun start(user: User, provider: String, photos: List<String> = emptyList()) = AgeCheck(user.id, provider, photos).also { c ->
        checks[c.id] = c
    }.let { buildJsonObject { put("verificationId", it.id); put("status", it.status); put("provider", it.provider) } }

    fun routes(app: Javalin) = app.apply {
        get("/api/verification/status") { ctx ->
            val user = ctx.user()
            val c = last(user)
            ctx.reply(buildJsonObject {
                put("ageStatus", ageStatus(user))
                put("provider", c?.provider)
                if (c != null) put("last", buildJsonObject {
                    put("id", c.id); put("provider", c.provider); put("status", c.status); put("reason", c.reason)
                    put("createdAt", c.createdAt); put("decidedAt", c.decidedAt)
                })
            })
        }
        post("/api/verification/manual") { ctx ->
            val user = ctx.user()
            val photos = listOf("selfie", "id").map { ctx.uploadedFile(it) ?: throw ApiError(400, "Please add both photos: a selfie and your ID.", "MISSING_FIELD") }
            ctx.reply(start(user, "MANUAL", photos.map(Media::save)))
        }
        post("/api/verification/start") { ctx -> ctx.reply(start(ctx.user(), "MOCK")) }
        post("/api/verification/mock-complete") { ctx ->
            val user = ctx.user()
            val b = ctx.jsonBody()
            val c = checks[b.text("verificationId", "the check")]?.takeIf { it.userId == user.id && it.provider == "MOCK" && it.status == "PENDING" }
                ?: throw ApiError(404, "This check is no longer there.", "NOT_FOUND")
            c.status = if ((b["approved"] as? JsonPrimitive)?.booleanOrNull == true) "APPROVED" else "REJECTED"
            c.decidedAt = Store.now()
            ctx.reply(buildJsonObject { put("ok", true) })
        }
    }
}
