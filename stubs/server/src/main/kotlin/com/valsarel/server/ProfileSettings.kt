// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import io.javalin.Javalin
import io.javalin.http.Context
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** A change to a couple's profile that one partner asked for; it applies once the other approves. */
class ProfileChange(val id: String, val profileId: String, val by: String, val payload: JsonObject) {
    val createdAt = Store.now()
}

/** A couple's request for a video check with the team. */
class CoupleCheck(val id: String, val profileId: String, val preferredTime: String?, val code: String) {
    val createdAt = Store.now()
    /** REQUESTED, LIVE (the team is on the call), APPROVED, REJECTED or CANCELLED. */
    var status = "REQUESTED"
    var startedAt: String? = null
    var decidedAt: String? = null
    var note: String? = null
    /** The tracks that the couple publishes over WHIP while it is LIVE ("stream track" by media kind). */
    @Volatile var tracks: Map<String, String> = emptyMap()
}

/** My own profile: edits (a couple's wait for the partner), desires and limits, pause, couple, my name, photos, the video check. */
object ProfileSettings {
    /** Each account's own desires and limits; a profile shows its members' together. */
    val desires = ConcurrentHashMap<String, List<String>>()
    val limits = ConcurrentHashMap<String, List<String>>()
    val changes = ConcurrentHashMap<String, ProfileChange>()
    val checks = CopyOnWriteArrayList<CoupleCheck>()
    private val random = SecureRandom()

    fun desires(p: Profile): Set<String> = p.memberIds.flatMap { desires[it].orEmpty() }.toSet()
    fun limits(p: Profile): Set<String> = p.memberIds.flatMap { limits[it].orEmpty() }.toSet()

    /** The app's MyProfileResp of [user]. */
    fun resp(user: User) = buildJsonObject {
        val p = user.profile ?: return@buildJsonObject
        put("profile", Profiles.mine(p, user))
        Couples.pending(p)?.let { put("pendingInvite", it) }
        putJsonArray("myDesires") { desires[user.id].orEmpty().forEach { add(JsonPrimitive(it)) } }
        putJsonArray("myLimits") { limits[user.id].orEmpty().forEach { add(JsonPrimitive(it)) } }
        putJsonArray("profileDesires") { desires(p).forEach { add(JsonPrimitive(it)) } }
        putJsonArray("profileLimits") { limits(p).forEach { add(JsonPrimitive(it)) } }
        putJsonArray("pendingChanges") {
            for (c in changes.values.filter { it.profileId == p.id }.sortedBy { it.createdAt }) add(buildJsonObject {
                put("id", c.id); put("requestedBy", c.by); put("payload", c.payload); put("mine", c.by == user.id); put("createdAt", c.createdAt)
            })
        }
    }

    private fun str(b: JsonObject, k: String) = (b[k] as? JsonPrimitive)?.contentOrNull

    /** Applies the edit [b] (the app's profileBody keys, and friendsVisibility) to [p]. */
    private fun apply(p: Profile, b: JsonObject) = synchronized(Profiles) {
        str(b, "handle")?.let { p.handle = Profiles.checkHandle(it, p) }
        Profiles.edit(p, b)
        str(b, "friendsVisibility")?.takeIf { it in setOf("EVERYONE", "FRIENDS", "ONLY_ME") }?.let { p.friendsVisibility = it }
    }

    private fun confirmed(b: JsonObject) {
        if ((b["confirm"] as? JsonPrimitive)?.booleanOrNull != true) throw ApiError(400, "Please confirm first.", "NO_CONFIRM")
    }

    /** The partner fields of [b] on the draft couple [p]. */
    private fun partner(p: Profile, b: JsonObject) {
        p.partnerName = b.text("partnerName", "your partner's first name")
        p.partnerGender = str(b, "partnerGender")
        p.partnerBirthDate = str(b, "partnerBirthDate")
    }

    private fun which(ctx: Context) = ctx.pathParam("which").takeIf { it == "avatar" || it == "cover" }
        ?: throw ApiError(400, "Only the avatar or the cover photo can be set.", "BAD_PHOTO")

    private fun setPhoto(p: Profile, which: String, url: String?) = if (which == "avatar") p.avatarUrl = url else p.coverUrl = url

    internal fun check(p: Profile) = checks.lastOrNull { it.profileId == p.id }

    fun routes(app: Javalin) = app.apply {
        // A couple's edit waits for the other partner; a taken handle is refused at once either way.
        patch("/api/profiles/me") { ctx ->
            val user = ctx.user()
            val p = Friends.myProfile(user)
            val b = ctx.jsonBody()
            str(b, "handle")?.let { Profiles.checkHandle(it, p) }
            if (p.kind == "COUPLE" && p.memberIds.size > 1) {
                val c = ProfileChange(Store.newId(), p.id, user.id, b).also { changes[it.id] = it }
                ctx.reply(buildJsonObject { put("applied", false); put("message", "Sent to your partner: it changes once they approve."); put("changeId", c.id) })
            } else {
                apply(p, b)
                ctx.reply(buildJsonObject { put("applied", true) })
            }
        }
        post("/api/profiles/me/changes/{id}/{decision}") { ctx ->
            val user = ctx.user()
            val p = Friends.myProfile(user)
            val c = changes[ctx.pathParam("id")]?.takeIf { it.profileId == p.id && it.by != user.id }
                ?: throw ApiError(404, "This change is no longer waiting for you.", "NOT_FOUND")
            when (ctx.pathParam("decision")) {
                "approve" -> apply(p, c.payload)
                "reject" -> Unit
                else -> throw ApiError(400, "Unknown decision.", "BAD_ACTION")
            }
            changes.remove(c.id)
            ctx.reply(buildJsonObject { put("ok", true) })
        }
        put("/api/profiles/me/desires") { ctx ->
            val user = ctx.user()
            Friends.myProfile(user)
            val b = ctx.jsonBody()
            val known = Profiles.desires.map { it.first }.toSet()
            fun keys(k: String) = (b[k] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.filter { it in known }.distinct()
            val wanted = keys("desires")
            desires[user.id] = wanted
            limits[user.id] = keys("limits") - wanted.toSet()
            ctx.reply(resp(user))
        }
        post("/api/profiles/me/pause") { ctx ->
            val user = ctx.user()
            val p = Friends.myProfile(user)
            if (p.status != "ACTIVE") throw ApiError(409, "Only a live profile can be paused.", "NOT_ACTIVE")
            p.status = "PAUSED"; p.pausedByUserId = user.id
            ctx.reply(buildJsonObject { put("ok", true) })
        }
        post("/api/profiles/me/resume") { ctx ->
            val p = Friends.myProfile(ctx.user())
            if (p.status != "PAUSED") throw ApiError(409, "Your profile is not paused.", "NOT_PAUSED")
            p.status = "ACTIVE"; p.pausedByUserId = null
            ctx.reply(buildJsonObject { put("ok", true) })
        }
        // A single profile becomes a draft couple; it goes live again when the partner joins.
        post("/api/profiles/me/make-couple") { ctx ->
            val p = Friends.myProfile(ctx.user())
            val b = ctx.jsonBody()
            confirmed(b)
            synchronized(Profiles) {
                if (p.kind != "SINGLE") throw ApiError(409, "Your profile is already a couple profile.", "ALREADY_COUPLE")
                partner(p, b)
                p.kind = "COUPLE"; p.status = "DRAFT"
            }
            ctx.reply(buildJsonObject { put("ok", true) })
        }
        post("/api/profiles/me/partner-details") { ctx ->
            val p = Friends.myProfile(ctx.user())
            if (p.kind != "COUPLE" || p.status != "DRAFT") throw ApiError(409, "Your partner has their own account now.", "NOT_DRAFT")
            partner(p, ctx.jsonBody())
            ctx.reply(buildJsonObject { put("ok", true) })
        }
        patch("/api/profiles/me/my-name") { ctx ->
            val user = ctx.user()
            user.name = Auth.firstName(ctx.jsonBody().text("name", "your first name"))
            ctx.reply(buildJsonObject { put("name", user.name); put("names", user.profile?.let(Profiles::names)) })
        }
        post("/api/profiles/me/photo/{which}") { ctx ->
            val p = Friends.myProfile(ctx.user())
            val which = which(ctx)
            val file = ctx.uploadedFile("photo") ?: throw ApiError(400, "Please pick a photo.", "NO_PHOTO")
            val bytes = file.contentAndClose { it.readBytes() }
            if (runCatching { ImageIO.read(bytes.inputStream()) }.getOrNull() == null) throw ApiError(400, "This photo cannot be read.", "BAD_PHOTO")
            setPhoto(p, which, Media.save(bytes, file.contentType() ?: "image/jpeg"))
            ctx.reply(buildJsonObject { put("message", if (which == "avatar") "Profile photo updated" else "Cover photo updated") })
        }
        delete("/api/profiles/me/photo/{which}") { ctx ->
            setPhoto(Friends.myProfile(ctx.user()), which(ctx), null)
            ctx.reply(buildJsonObject { put("message", "Photo removed") })
        }
        // Pixelates each {x, y, w, h} box (fractions of the photo) of the saved photo; the new one replaces it.
        post("/api/profiles/me/photo/{which}/hide-areas") { ctx ->
            val p = Friends.myProfile(ctx.user())
            val which = which(ctx)
            val url = (if (which == "avatar") p.avatarUrl else p.coverUrl) ?: throw ApiError(404, "There is no photo to change.", "NOT_FOUND")
            val boxes = (ctx.jsonBody()["boxes"] as? JsonArray).orEmpty().map { e ->
                FloatArray(4) { i -> ((e as? JsonObject)?.get(listOf("x", "y", "w", "h")[i]) as? JsonPrimitive)?.floatOrNull ?: 0f }
            }
            setPhoto(p, which, Media.save(Posts.pixelate(Media.bytes(url)!!, boxes), "image/jpeg"))
            ctx.reply(buildJsonObject { put("message", "Areas hidden") })
        }
        get("/api/profiles/me/couple-verification") { ctx ->
            val p = Friends.myProfile(ctx.user())
            ctx.reply(buildJsonObject {
                put("verifiedCouple", p.verifiedCouple)
                check(p)?.let { c ->
                    if (c.status == "APPROVED") put("verifiedAt", c.decidedAt)
                    put("request", buildJsonObject {
                        put("id", c.id); put("status", c.status); put("createdAt", c.createdAt); put("startedAt", c.startedAt)
                        put("decidedAt", c.decidedAt); put("preferredTime", c.preferredTime); put("note", c.note); put("code", c.code)
                    })
                }
            })
        }
        post("/api/profiles/me/couple-verification") { ctx ->
            val p = Friends.myProfile(ctx.user())
            if (p.kind != "COUPLE" || p.memberIds.size < 2) throw ApiError(409, "A video check is for couple profiles with both partners in.", "NOT_COUPLE")
            if (p.verifiedCouple) throw ApiError(409, "You are already a verified couple.", "ALREADY_VERIFIED")
            val time = str(ctx.jsonBody(), "preferredTime")?.trim()?.take(100)?.ifEmpty { null }
            val c = synchronized(this) {
                if (check(p)?.status in setOf("REQUESTED", "LIVE")) throw ApiError(409, "Your video check is already requested.", "ALREADY_REQUESTED")
                CoupleCheck(Store.newId(), p.id, time, "%04d".format(random.nextInt(10_000))).also { checks += it }
            }
            // The staff get the ADMIN_COUPLE_CHECK alert.
            Notifications.add(Store.users.values.filter { it.role != "MEMBER" }, "ADMIN_COUPLE_CHECK", p, "MODERATION", c.id)
            ctx.reply(buildJsonObject { put("ok", true) })
        }
        delete("/api/profiles/me/couple-verification") { ctx ->
            val c = check(Friends.myProfile(ctx.user()))?.takeIf { it.status == "REQUESTED" || it.status == "LIVE" }
                ?: throw ApiError(404, "There is no video check to cancel.", "NOT_FOUND")
            c.status = "CANCELLED"
            ctx.reply(buildJsonObject { put("ok", true) })
        }
    }
}
