// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import io.javalin.Javalin
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/** An account's privacy settings, hiding it from the people in its phone's contacts, and deleting it. */
object Settings {
    /** Pixel levels from the lightest; faces are never pixelated lighter than [MIN_PIXEL_LEVEL] or darkened less than [MIN_DARKNESS] %. */
    val levels = listOf("LIGHT", "MEDIUM", "STRONG")
    const val MIN_PIXEL_LEVEL = "MEDIUM"
    const val MIN_DARKNESS = 20

    /**
     * Per account, the contacts it hides from: each a SHA-256 (lower-case hex) of a phone number in
     * its E.164 form, so the numbers themselves never reach the server.
     */
    val contacts = ConcurrentHashMap<String, Set<String>>()
    private val hashRe = Regex("^[0-9a-f]{64}$")

    private fun contactsStatus(user: User) = buildJsonObject { put("hiddenContacts", contacts[user.id]?.size ?: 0) }

    /** Whether an account of a profile hides from the phone of an account of [viewer]: that profile is then not suggested to [viewer]. */
    fun hidesFrom(viewer: Profile): (Profile) -> Boolean {
        val phones = viewer.members.mapNotNull { it.phone }.map { n -> MessageDigest.getInstance("SHA-256").digest(n.toByteArray()).joinToString("") { "%02x".format(it) } }
        return { p -> p.members.any { m -> contacts[m.id].orEmpty().any(phones::contains) } }
    }

    fun routes(app: Javalin) = app.apply {
        post("/api/auth/settings") { ctx ->
            val user = ctx.user()
            val b = ctx.jsonBody()
            (b["showOnline"] as? JsonPrimitive)?.booleanOrNull?.let { user.showOnline = it }
            if (b.containsKey("pixelLevel")) {
                // null goes back to the lightest level allowed.
                val level = (b["pixelLevel"] as? JsonPrimitive)?.takeIf { it != JsonNull }?.content ?: MIN_PIXEL_LEVEL
                if (levels.indexOf(level) < levels.indexOf(MIN_PIXEL_LEVEL)) throw ApiError(400, "Faces are pixelated at least at the ${MIN_PIXEL_LEVEL.lowercase()} level.", "BAD_LEVEL")
                user.pixelLevel = level
            }
            if (b.containsKey("faceDarkness")) {
                val percent = (b["faceDarkness"] as? JsonPrimitive)?.intOrNull?.takeIf { it in MIN_DARKNESS..100 }
                    ?: throw ApiError(400, "Face darkness goes from $MIN_DARKNESS to 100 %.", "BAD_DARKNESS")
                user.faceDarkness = percent
            }
            ctx.reply(Auth.me(user))
        }
        get("/api/privacy/contacts") { it.reply(contactsStatus(it.user())) }
        post("/api/privacy/contacts") { ctx ->
            val user = ctx.user()
            val hashes = (ctx.jsonBody()["hashes"] as? JsonArray)?.map { (it as? JsonPrimitive)?.content?.lowercase().orEmpty() }
                ?.takeIf { h -> h.size <= 10_000 && h.all(hashRe::matches) } ?: throw ApiError(400, "The contacts could not be read.", "BAD_CONTACTS")
            contacts[user.id] = hashes.toSet()
            ctx.reply(contactsStatus(user))
        }
        delete("/api/privacy/contacts") { ctx ->
            val user = ctx.user()
            contacts.remove(user.id)
            ctx.reply(contactsStatus(user))
        }
        // The account leaves its profile (see Profiles.leave), then is forgotten.
        post("/api/profiles/me/delete-account") { ctx ->
            val user = ctx.user()
            if ((ctx.jsonBody()["confirm"] as? JsonPrimitive)?.content != "DELETE") throw ApiError(400, "Please type DELETE to confirm.", "NO_CONFIRM")
            Profiles.leave(user)
            contacts.remove(user.id)
            Notifications.items.removeIf { it.userId == user.id }
            Store.forget(user)
            ctx.reply(buildJsonObject { put("ok", true) })
        }
    }
}
