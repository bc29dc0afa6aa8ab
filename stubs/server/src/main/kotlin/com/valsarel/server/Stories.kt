// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import io.javalin.Javalin
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A photo that its profile's friends see for 24 hours. */
class Story(val id: String, val profile: Profile, val url: String, val caption: String?) {
    val createdAt = Store.now()
    val expiresAt = Instant.parse(createdAt).plus(24, ChronoUnit.HOURS).toString()
    var status = "PUBLISHED"
    /** Profile ids that have seen it. */
    val seenBy: MutableSet<String> = ConcurrentHashMap.newKeySet()
}

/** Stories: the row of mine and my friends' current ones. */
object Stories {
    val items = CopyOnWriteArrayList<Story>()

    fun routes(app: Javalin) = app.apply {
        // My group first, then friends' groups with something unseen, then the rest; oldest story first in each.
        get("/api/stories") { ctx ->
            val me = Friends.myProfile(ctx.user()).id
            val now = Instant.now().toString()
            val groups = items.filter { it.expiresAt > now && (it.profile.id == me || (it.status == "PUBLISHED" && Friends.areFriends(me, it.profile.id))) }
                .groupBy { it.profile }
                .entries.sortedWith(compareByDescending<Map.Entry<Profile, List<Story>>> { it.key.id == me }.thenBy { g -> g.value.all { me in it.seenBy } })
            ctx.reply(buildJsonArray {
                for ((p, list) in groups) add(buildJsonObject {
                    put("profile", Profiles.mini(p))
                    put("mine", p.id == me)
                    put("allSeen", list.all { me in it.seenBy })
                    put("items", buildJsonArray {
                        for (s in list.sortedBy { it.createdAt }) add(buildJsonObject {
                            put("id", s.id); put("caption", s.caption); put("status", s.status); put("createdAt", s.createdAt)
                            put("expiresAt", s.expiresAt); put("url", s.url); put("seen", me in s.seenBy)
                            if (p.id == me) put("views", s.seenBy.size)
                        })
                    })
                })
            })
        }
    }
}
