// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import io.javalin.Javalin
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** An invitation to join a draft couple profile, sent to the partner's phone or email; [code] joins without it. */
class Invite(val profileId: String, val phone: String?, val email: String?, val code: String) {
    val id = Store.newId()
    val expiresAt: Instant = Instant.now().plus(Couples.HOURS, ChronoUnit.HOURS)
    /** PENDING, ACCEPTED, DECLINED or REPLACED (by a newer invitation of the same profile). */
    var status = "PENDING"

    val live get() = status == "PENDING" && Instant.now().isBefore(expiresAt) && Profiles.byId[profileId]?.status == "DRAFT"
}

/** A couple's second partner: the invitation, answering it, joining with its code. */
object Couples {
    const val HOURS = 48L
    val invites = ConcurrentHashMap<String, Invite>()
    private val random = SecureRandom()

    /** The app's PendingInvite of the draft couple [p], if an invitation waits. */
    fun pending(p: Profile): JsonObject? = invites.values.firstOrNull { it.profileId == p.id && it.live }?.let {
        buildJsonObject { put("phoneLast4", it.phone?.takeLast(4)); put("email", it.email); put("expiresAt", it.expiresAt.toString()) }
    }

    /** The code of the newest live invitation sent to the phone or email [address], as its inbox holds it. */
    fun codeFor(address: String) = invites.values.filter { it.live && address in listOf(it.phone, it.email) }.maxByOrNull { it.expiresAt }?.code

    /** The live invitation sent to [user]'s phone or email. */
    private fun invitationOf(user: User) = invites.values.firstOrNull { it.live && ((it.email != null && it.email == user.email) || (it.phone != null && it.phone == user.phone)) }
        ?: throw ApiError(404, "This invitation is no longer there.", "NOT_FOUND")

    /** [user] becomes the second partner of the invitation's profile, which goes live. */
    @Synchronized private fun join(user: User, invite: Invite, b: JsonObject) {
        if ((b["consent"] as? JsonPrimitive)?.booleanOrNull != true) throw ApiError(400, "Please confirm that you agree to share this profile.", "NO_CONSENT")
        if (user.profile != null) throw ApiError(409, "You already have a profile.", "HAS_PROFILE")
        if (!invite.live) throw ApiError(404, "This invitation is no longer there.", "NOT_FOUND")
        val p = Profiles.byId[invite.profileId]!!
        invite.status = "ACCEPTED"
        p.memberIds += user.id
        user.profileId = p.id
        p.status = "ACTIVE"
        p.partnerName = null; p.partnerGender = null; p.partnerBirthDate = null
    }

    fun routes(app: Javalin) = app.apply {
        post("/api/profiles/couple/invite") { ctx ->
            val user = ctx.user()
            val p = Friends.myProfile(user)
            if (p.kind != "COUPLE" || p.status != "DRAFT") throw ApiError(409, "Your profile has no partner to invite.", "NOT_DRAFT")
            val b = ctx.jsonBody()
            val email = if (b.containsKey("email")) Auth.email(b) else null
            val phone = if (email == null) Auth.phone(b) else null
            if ((email ?: phone) in setOf(user.email, user.phone)) throw ApiError(400, "Please enter your partner's phone or email, not yours.", "SELF")
            val invite = synchronized(this) {
                invites.values.filter { it.profileId == p.id && it.status == "PENDING" }.forEach { it.status = "REPLACED" }
                val code = generateSequence { "%06d".format(random.nextInt(1_000_000)) }.first { c -> invites.values.none { it.live && it.code == c } }
                Invite(p.id, phone, email, code).also { invites[it.id] = it }
            }
            // An account that already uses the phone or email sees the invitation among its notifications.
            Store.find(email ?: phone!!)?.let { Notifications.add(listOf(it), "COUPLE_INVITE", p) }
            // Nothing sends SMS or mail here: the join code goes back in devCode.
            ctx.reply(buildJsonObject { put("sent", true); put("expiresInHours", HOURS); put("devCode", invite.code) })
        }
        get("/api/profiles/couple/invitation") { ctx ->
            val user = ctx.user()
            val invite = runCatching { invitationOf(user) }.getOrNull()
            ctx.reply(buildJsonObject {
                if (invite != null) put("invitation", buildJsonObject {
                    val p = Profiles.byId[invite.profileId]!!
                    val from = p.members.firstOrNull()
                    put("id", invite.id); put("fromName", from?.name); put("fromGender", from?.gender); put("fromAge", Profiles.ageOf(from?.birthDate))
                    put("handle", p.handle); put("city", p.city); put("expiresAt", invite.expiresAt.toString()); put("canAccept", user.profile == null)
                })
            })
        }
        post("/api/profiles/couple/invitation/accept") { ctx ->
            val user = ctx.user()
            join(user, invitationOf(user), ctx.jsonBody())
            ctx.reply(buildJsonObject { put("ok", true) })
        }
        post("/api/profiles/couple/invitation/decline") { ctx ->
            invitationOf(ctx.user()).status = "DECLINED"
            ctx.reply(buildJsonObject { put("ok", true) })
        }
        post("/api/profiles/couple/join") { ctx ->
            val b = ctx.jsonBody()
            val code = b.text("code", "the code from your partner")
            join(ctx.user(), invites.values.firstOrNull { it.live && it.code == code }
                ?: throw ApiError(400, "That code is not right or has expired. Please ask your partner for a new one.", "WRONG_CODE"), b)
            ctx.reply(buildJsonObject { put("ok", true) })
        }
    }
}
