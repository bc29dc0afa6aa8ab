// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import io.javalin.Javalin
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Note(val id: String, val profile: Profile, val text: String) {
    val createdAt = Store.now()
    val expiresAt = Instant.parse(createdAt).plus(24, ChronoUnit.HOURS).toString()
}

/** Each profile's one short note, which its friends see for 24 hours. */
object Notes {
    val byProfile = ConcurrentHashMap<String, Note>()

    fun routes(app: Javalin) = app.apply {
        // Mine first, then my friends', newest first.
        get("/api/notes") { ctx ->
            val me = Friends.myProfile(ctx.user()).id
            val now = Instant.now().toString()
            ctx.reply(buildJsonArray {
                (listOf(me) + Friends.of(me)).mapNotNull(byProfile::get).filter { it.expiresAt > now }
                    .sortedWith(compareByDescending<Note> { it.profile.id == me }.thenByDescending { it.createdAt })
                    .forEach { n ->
                        add(buildJsonObject {
                            put("id", n.id); put("text", n.text); put("createdAt", n.createdAt); put("expiresAt", n.expiresAt)
                            put("mine", n.profile.id == me); put("profile", Profiles.mini(n.profile))
                        })
                    }
            })
        }
        post("/api/notes") { ctx ->
            val me = Friends.myProfile(ctx.user())
            byProfile[me.id] = Note(Store.newId(), me, ctx.jsonBody().text("text", "your note").take(60))
            ctx.reply(buildJsonObject { put("ok", true) })
        }
        delete("/api/notes/me") { ctx ->
            byProfile.remove(Friends.myProfile(ctx.user()).id)
            ctx.reply(buildJsonObject { put("ok", true) })
        }
    }
}
