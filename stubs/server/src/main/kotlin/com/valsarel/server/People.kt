// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import io.javalin.Javalin
import io.javalin.http.Context
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Other people's profiles as I see them: the profile page and its lists, search, discover, blocking and unfriending. */
object People {
    /** Blocked profile ids by the profile that blocked them. */
    val blocks = ConcurrentHashMap<String, MutableSet<String>>()

    fun blocked(a: String, b: String) = blocks[a]?.contains(b) == true || blocks[b]?.contains(a) == true

    /** Others see a profile while it is live and neither side blocked the other. */
    private fun sees(viewer: Profile, p: Profile) = p.id == viewer.id || (p.status == "ACTIVE" && !blocked(viewer.id, p.id))

    private fun target(viewer: Profile, p: Profile?) = p?.takeIf { sees(viewer, it) } ?: throw ApiError(404, "This profile is not available.", "NOT_FOUND")

    private fun byId(ctx: Context, viewer: Profile) = target(viewer, Profiles.byId[ctx.pathParam("id")])

    fun verified(p: Profile) = p.members.isNotEmpty() && p.members.all { Verification.ageStatus(it) == "VERIFIED" }

    private fun canSeeFriends(viewer: Profile, p: Profile) = p.id == viewer.id || when (p.friendsVisibility) {
        "EVERYONE" -> true
        "FRIENDS" -> Friends.areFriends(viewer.id, p.id)
        else -> false
    }

    /** The desires two profiles share; none count when a limit of one is a desire of the other. */
    private class Match(a: Profile, b: Profile) {
        private val da = ProfileSettings.desires(a)
        private val db = ProfileSettings.desires(b)
        val common = da.intersect(db).toList()
        val clash = da.any { it in ProfileSettings.limits(b) } || db.any { it in ProfileSettings.limits(a) }
        val compatible = !clash && common.isNotEmpty()
        val score = if (clash || common.isEmpty()) 0 else common.size * 100 / da.union(db).size
    }

    /** Whether [viewer] sees [p]'s desires and limits, as its desires visibility says. */
    private fun seesDesires(viewer: Profile, p: Profile) = p.id == viewer.id || when (p.desiresVisibility) {
        "FRIENDS" -> Friends.areFriends(viewer.id, p.id)
        "MATCHES" -> Match(viewer, p).compatible
        "ALL_VERIFIED" -> verified(viewer)
        else -> true
    }

    /** The desires of [m] that [viewer] shares with [p] and may see. */
    private fun common(viewer: Profile, p: Profile, m: Match) = if (seesDesires(viewer, p)) m.common else emptyList()

    private fun posts(viewer: Profile, p: Profile) = Posts.posts.values.filter { it.author.id == p.id && Posts.visible(it, viewer.id) }

    /** The fields that the app's SearchItem and DiscoverItem share with MiniProfile. */
    private fun card(viewer: Profile, p: Profile): JsonObject = buildJsonObject {
        Profiles.mini(p).forEach { (k, v) -> put(k, v) }
        put("category", Profiles.category(p))
        put("verified", verified(p))
        put("score", Match(viewer, p).score)
    }

    /** The app's PublicProfile of [p] as [user] (of the profile [viewer]) sees it. */
    private fun page(user: User, viewer: Profile, p: Profile) = buildJsonObject {
        card(viewer, p).forEach { (k, v) -> if (k != "people" && k != "score") put(k, v) }
        put("bio", p.bio)
        put("experience", p.experience)
        putJsonArray("lookingFor") { p.lookingFor.forEach { add(JsonPrimitive(it)) } }
        put("coverUrl", p.coverUrl)
        put("allowSingleMaleRequests", p.allowSingleMaleRequests)
        put("members", buildJsonArray {
            for (u in p.members) add(buildJsonObject {
                put("name", u.name); put("gender", u.gender); put("age", Profiles.ageOf(u.birthDate))
                put("verified", Verification.ageStatus(u) == "VERIFIED"); put("role", u.role)
            })
        })
        if (seesDesires(viewer, p)) {
            putJsonArray("desires") { ProfileSettings.desires(p).forEach { add(JsonPrimitive(it)) } }
            putJsonArray("limits") { ProfileSettings.limits(p).forEach { add(JsonPrimitive(it)) } }
        }
        if (p.id != viewer.id) Match(viewer, p).let { m ->
            put("match", buildJsonObject { put("compatible", m.compatible); put("score", m.score); putJsonArray("common") { common(viewer, p, m).forEach { add(JsonPrimitive(it)) } } })
        }
        val r = Friends.live(viewer.id, p.id)
        put("friendship", buildJsonObject {
            // A request that waits for the other couple's partner does not show on their side yet.
            put("state", when {
                r == null || (r.status == "AWAITING_PARTNER" && r.to == viewer.id) -> "NONE"
                r.status == "ACCEPTED" -> "FRIENDS"
                r.status == "AWAITING_PARTNER" -> "AWAITING_PARTNER"
                r.from == viewer.id -> "OUTGOING"
                else -> "INCOMING"
            })
            put("requestId", r?.id)
            put("youApproved", r != null && Friends.youApproved(r, user))
        })
        val theirs = Friends.of(p.id)
        put("counts", buildJsonObject {
            put("friends", theirs.size); put("posts", posts(viewer, p).count { it.status == "PUBLISHED" })
            put("mutual", if (p.id == viewer.id) 0 else theirs.count { it in Friends.of(viewer.id) })
        })
        put("presence", Hub.presence(p))
        put("canSeeFriends", canSeeFriends(viewer, p))
    }

    private fun listed(viewer: Profile) = Profiles.byId.values.filter { it.id != viewer.id && sees(viewer, it) }

    fun routes(app: Javalin) = app.apply {
        get("/api/profiles/{handle}") { ctx ->
            val user = ctx.user()
            val me = Friends.myProfile(user)
            val p = target(me, Profiles.byHandle(ctx.pathParam("handle")))
            Premium.viewed(user, p)
            ctx.reply(page(user, me, p))
        }
        get("/api/profiles/{id}/posts") { ctx ->
            val me = Friends.myProfile(ctx.user())
            val list = posts(me, byId(ctx, me)).sortedByDescending { it.publishedAt ?: it.createdAt }
            ctx.reply(buildJsonObject { put("items", buildJsonArray { list.forEach { add(Posts.item(it, me.id)) } }) })
        }
        get("/api/profiles/{id}/photos") { ctx ->
            val me = Friends.myProfile(ctx.user())
            val list = posts(me, byId(ctx, me)).filter { it.status == "PUBLISHED" }.sortedByDescending { it.publishedAt }
            ctx.reply(buildJsonArray {
                for (p in list) for (m in p.media.filter { it.kind == "IMAGE" }) add(buildJsonObject {
                    put("id", m.id); put("postId", p.id); put("url", m.url); put("width", m.width); put("height", m.height)
                })
            })
        }
        get("/api/profiles/{id}/friends") { ctx ->
            val me = Friends.myProfile(ctx.user())
            val p = byId(ctx, me)
            if (!canSeeFriends(me, p)) throw ApiError(403, "Their friends are hidden.", "HIDDEN")
            ctx.reply(buildJsonArray { Friends.of(p.id).mapNotNull(Profiles.byId::get).filter { sees(me, it) }.forEach { add(Profiles.mini(it)) } })
        }
        // Handles and names holding the words, those I share most desires with first.
        get("/api/search") { ctx ->
            val me = Friends.myProfile(ctx.user())
            val q = ctx.queryParam("q").orEmpty().trim().lowercase()
            ctx.reply(buildJsonArray {
                if (q.isNotEmpty()) listed(me).filter { q in it.handle || Profiles.names(it)?.lowercase()?.contains(q) == true }
                    .sortedByDescending { Match(me, it).score }.take(50)
                    .forEach { p -> add(buildJsonObject { card(me, p).forEach { (k, v) -> put(k, v) }; put("friend", Friends.areFriends(me.id, p.id)) }) }
            })
        }
        // Profiles that are not my friends yet, by the filters given; age and verification filter only for Premium.
        get("/api/discover") { ctx ->
            val me = Friends.myProfile(ctx.user())
            fun q(k: String) = ctx.queryParam(k)?.trim()?.ifEmpty { null }
            val ageMin = q("ageMin")?.toIntOrNull()
            val ageMax = q("ageMax")?.toIntOrNull()
            val verifiedOnly = q("verifiedOnly") == "true"
            val couples = q("verifiedCouplesOnly") == "true"
            if ((ageMin != null || ageMax != null || verifiedOnly || couples) && !Premium.premium(me)) throw ApiError(403, "These filters are for Premium members.", "PREMIUM_REQUIRED")
            val items = listed(me).filter { p ->
                !Friends.areFriends(me.id, p.id) &&
                    q("category").let { it == null || Profiles.category(p) == it } &&
                    q("desire").let { it == null || (it in ProfileSettings.desires(p) && seesDesires(me, p)) } &&
                    q("city").let { it == null || p.city?.contains(it, ignoreCase = true) == true } &&
                    p.members.mapNotNull { Profiles.ageOf(it.birthDate) }.let { ages -> ages.all { it >= (ageMin ?: 0) && it <= (ageMax ?: 200) } } &&
                    (!verifiedOnly || verified(p)) && (!couples || p.verifiedCouple)
            }.map { p ->
                val m = Match(me, p)
                buildJsonObject {
                    card(me, p).forEach { (k, v) -> put(k, v) }
                    put("experience", p.experience)
                    putJsonArray("common") { common(me, p, m).forEach { add(JsonPrimitive(it)) } }
                    if (seesDesires(me, p)) putJsonArray("desires") { ProfileSettings.desires(p).forEach { add(JsonPrimitive(it)) } }
                } to m.score
            }.sortedByDescending { it.second }.map { it.first }
            ctx.reply(buildJsonObject { put("total", items.size); put("page", 1); put("items", buildJsonArray { items.take(50).forEach { add(it) } }) })
        }
        // Blocking ends any friendship or request between the two profiles.
        post("/api/blocks") { ctx ->
            val me = Friends.myProfile(ctx.user())
            val p = target(me, Profiles.byId[ctx.jsonBody().text("profileId", "who to block")])
            if (p.id == me.id) throw ApiError(400, "You can't block yourself.", "SELF")
            synchronized(Friends) {
                blocks.computeIfAbsent(me.id) { ConcurrentHashMap.newKeySet() } += p.id
                Friends.requests.values.filter { (it.from == me.id && it.to == p.id) || (it.from == p.id && it.to == me.id) }.forEach { it.status = "BLOCKED" }
            }
            ctx.reply(buildJsonObject { put("ok", true) })
        }
        delete("/api/friends/{profileId}") { ctx ->
            val me = Friends.myProfile(ctx.user())
            val r = Friends.live(me.id, ctx.pathParam("profileId"))?.takeIf { it.status == "ACCEPTED" }
                ?: throw ApiError(404, "You are not friends.", "NOT_FRIENDS")
            r.status = "REMOVED"
            ctx.reply(buildJsonObject { put("ok", true) })
        }
    }
}
