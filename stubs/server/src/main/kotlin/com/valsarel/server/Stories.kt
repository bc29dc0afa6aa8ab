// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import io.javalin.Javalin
import io.javalin.http.Context
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A photo that its profile's friends see for 24 hours; [url] changes when areas are hidden on it. */
class Story(val id: String, val profile: Profile, var url: String, val caption: String?, val tags: List<String> = emptyList()) {
    val createdAt = Store.now()
    val expiresAt = Instant.parse(createdAt).plus(24, ChronoUnit.HOURS).toString()
    var status = "PUBLISHED"
    /** When each profile that has seen it first did, by profile id. */
    val seenBy: MutableMap<String, String> = ConcurrentHashMap()
    /** Profile ids that like it. */
    val likedBy: MutableSet<String> = ConcurrentHashMap.newKeySet()
}

/** Stories: the row of mine and my friends' current ones; views, likes, replies (into the chat) and their author's changes. */
object Stories {
    val items = CopyOnWriteArrayList<Story>()

    private fun ok() = buildJsonObject { put("ok", true) }

    /** The story of the path that the signed-in profile may see (its own, or a friend's current one), with that profile. */
    private fun of(ctx: Context): Pair<Story, Profile> {
        val me = Friends.myProfile(ctx.user())
        val s = items.firstOrNull { it.id == ctx.pathParam("id") }?.takeIf {
            it.profile.id == me.id || (it.status == "PUBLISHED" && it.expiresAt > Instant.now().toString() && Friends.areFriends(me.id, it.profile.id))
        } ?: throw ApiError(404, "This story is no longer there.", "NOT_FOUND")
        return s to me
    }

    /** The story of the path if it is the signed-in profile's own; 403 otherwise. */
    private fun mine(ctx: Context): Story = of(ctx).let { (s, me) -> s.takeIf { it.profile.id == me.id } }
        ?: throw ApiError(403, "Only its author can do this.", "NOT_AUTHOR")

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
                            put("tagged", buildJsonArray { s.tags.mapNotNull(Profiles.byId::get).forEach { add(Profiles.mini(it)) } })
                            put("likedByMe", me in s.likedBy)
                            if (p.id == me) { put("views", s.seenBy.size); put("likes", s.likedBy.size) }
                        })
                    })
                })
            })
        }
        // The photo's faces are pixelated here before anyone sees it; tags keep friends only.
        post("/api/stories") { ctx ->
            val me = Friends.myProfile(ctx.user())
            val photo = ctx.uploadedFile("photo") ?: throw ApiError(400, "Please pick a photo.", "MISSING_FIELD")
            val (bytes, faces) = Media.hideFaces(photo.contentAndClose { it.readBytes() })
            val friends = Friends.of(me.id)
            val s = Story(Store.newId(), me, Media.save(bytes, if (faces > 0) "image/jpeg" else photo.contentType() ?: "image/jpeg"),
                ctx.formParam("caption")?.trim()?.take(300)?.ifEmpty { null }, ctx.formParam("tags")?.split(',')?.filter { it in friends }.orEmpty())
            items += s
            ctx.reply(buildJsonObject { put("message", "Story shared"); put("storyId", s.id) })
        }
        post("/api/stories/{id}/view") { ctx ->
            val (s, me) = of(ctx)
            if (s.profile.id != me.id) s.seenBy.putIfAbsent(me.id, Store.now())
            ctx.reply(ok())
        }
        post("/api/stories/{id}/like") { ctx ->
            val (s, me) = of(ctx)
            if ((ctx.jsonBody()["liked"] as? JsonPrimitive)?.booleanOrNull == true) s.likedBy += me.id else s.likedBy -= me.id
            ctx.reply(ok())
        }
        // The reply lands in the chat with the story's profile as a message of kind STORY_REPLY.
        post("/api/stories/{id}/reply") { ctx ->
            val (s, me) = of(ctx)
            if (s.profile.id == me.id) throw ApiError(400, "This is your own story.", "OWN_STORY")
            val text = ctx.jsonBody().text("text", "a reply").take(1000)
            Chats.post(Chats.between(me.id, s.profile.id), ctx.user(), "STORY_REPLY", text)
            ctx.reply(ok())
        }
        get("/api/stories/{id}/viewers") { ctx ->
            val s = mine(ctx)
            ctx.reply(buildJsonArray {
                s.seenBy.entries.sortedByDescending { it.value }.forEach { (who, at) ->
                    Profiles.byId[who]?.let { add(buildJsonObject { put("viewedAt", at); put("profile", Profiles.mini(it)); put("liked", who in s.likedBy) }) }
                }
            })
        }
        delete("/api/stories/{id}") { ctx -> items.remove(mine(ctx)); ctx.reply(ok()) }
        post("/api/stories/{id}/hide-areas") { ctx ->
            val s = mine(ctx)
            s.url = Media.save(Posts.pixelate(Media.bytes(s.url)!!, Posts.boxes(ctx.jsonBody())), "image/jpeg")
            ctx.reply(ok())
        }
    }
}
