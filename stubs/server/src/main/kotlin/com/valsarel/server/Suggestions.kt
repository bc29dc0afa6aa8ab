// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import io.javalin.Javalin
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** People to add (not friends, not asked, not dismissed) and who is online now. */
object Suggestions {
    /** Dismissed profile ids by the profile that dismissed them. */
    val dismissed = ConcurrentHashMap<String, MutableSet<String>>()

    /** The fields that the app's Suggestion and ActivePerson share with MiniProfile, and the category. */
    private fun person(p: Profile): JsonObject = buildJsonObject {
        Profiles.mini(p).forEach { (k, v) -> put(k, v) }
        put("category", Profiles.category(p))
    }

    fun routes(app: Javalin) = app.apply {
        // Boosted profiles (Premium) first, then most mutual friends, then those in my city.
        get("/api/suggestions") { ctx ->
            val me = Friends.myProfile(ctx.user())
            val mine = Friends.of(me.id).toSet()
            val gone = dismissed[me.id].orEmpty()
            val limit = ctx.queryParam("limit")?.toIntOrNull() ?: 20
            val hidden = Settings.hidesFrom(me)
            ctx.reply(buildJsonArray {
                Profiles.byId.values.filter { it.id != me.id && it.status == "ACTIVE" && it.id !in gone && Friends.live(me.id, it.id) == null && !People.blocked(me.id, it.id) && !hidden(it) }
                    .map { it to Friends.of(it.id).count(mine::contains) }
                    .sortedWith(compareByDescending<Pair<Profile, Int>> { Premium.boosted(it.first) }.thenByDescending { it.second }
                        .thenByDescending { me.city != null && it.first.city == me.city })
                    .take(limit)
                    .forEach { (p, mutual) ->
                        add(buildJsonObject {
                            person(p).forEach { (k, v) -> put(k, v) }
                            put("verified", People.verified(p)); put("mutualFriends", mutual); put("score", mutual)
                            put("sameCity", me.city != null && p.city.equals(me.city, true))
                        })
                    }
            })
        }
        post("/api/suggestions/{profileId}/dismiss") { ctx ->
            val me = Friends.myProfile(ctx.user()).id
            dismissed.computeIfAbsent(me) { ConcurrentHashMap.newKeySet() } += ctx.pathParam("profileId")
            ctx.reply(buildJsonObject { put("ok", true) })
        }
        // Live profiles that show an account on the live socket now, blocked ones aside; friends first, then those we share friends with.
        get("/api/active-now") { ctx ->
            val me = Friends.myProfile(ctx.user()).id
            val mine = Friends.of(me).toSet()
            ctx.reply(buildJsonArray {
                Profiles.byId.values.filter { p -> p.id != me && p.status == "ACTIVE" && !People.blocked(me, p.id) && Hub.online(p) }
                    .sortedWith(compareByDescending<Profile> { it.id in mine }.thenByDescending { Friends.of(it.id).count(mine::contains) })
                    .forEach { p -> add(buildJsonObject { person(p).forEach { (k, v) -> put(k, v) }; put("friend", Friends.areFriends(me, p.id)) }) }
            })
        }
    }
}
