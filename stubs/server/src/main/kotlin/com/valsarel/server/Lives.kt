// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import io.javalin.Javalin
import io.javalin.http.Context
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** One broadcast: its host's account and profile, who watches it and what was said. */
class Live(val id: String, val host: User, val profile: Profile, val title: String?) {
    val startedAt = Store.now()
    @Volatile var live = true
    /** When the host last said that it is still on air. */
    @Volatile var beatAt = System.currentTimeMillis()
    /** The watching accounts. */
    val viewers: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val comments = CopyOnWriteArrayList<JsonObject>()
    /** The host's published tracks ("stream track" by media kind), from its WHIP offer. */
    @Volatile var tracks: Map<String, String> = emptyMap()
}

/**
 * Live video: a host starts a live and publishes over WHIP; the friends of its profile see it
 * listed, watch over WHEP, comment and send hearts; the live socket carries live_comment,
 * live_reaction, live_viewers and live_ended. No media passes here: WHIP and WHEP answer the SDP.
 */
object Lives {
    /** A live whose host has not beaten for this long is over. */
    private const val BEAT_MS = 60_000L
    val lives = ConcurrentHashMap<String, Live>()

    private fun ok() = buildJsonObject { put("ok", true) }

    private fun event(type: String, l: Live, vararg more: Pair<String, JsonElement>) = buildJsonObject {
        put("type", type); put("liveId", l.id)
        more.forEach { (k, v) -> put(k, v) }
    }

    /** Sends [event] to the host and every viewer but the account [except]. */
    private fun tell(l: Live, event: JsonObject, except: String? = null) =
        (l.viewers + l.host.id).filter { it != except }.forEach { Hub.send(it, event) }

    private fun end(l: Live) {
        l.live = false
        tell(l, event("live_ended", l), l.host.id)
    }

    /** Whether [l] is on air; a live whose host went quiet ends here. */
    private fun onAir(l: Live): Boolean {
        if (l.live && System.currentTimeMillis() - l.beatAt > BEAT_MS) end(l)
        return l.live
    }

    /** The live of the path if the signed-in profile may see it (its own or a friend's); 404 otherwise. */
    private fun of(ctx: Context): Live {
        val me = Friends.myProfile(ctx.user()).id
        return lives[ctx.pathParam("id")]?.takeIf { it.profile.id == me || Friends.areFriends(me, it.profile.id) }
            ?: throw ApiError(404, "This live is no longer there.", "NOT_FOUND")
    }

    private fun playing(ctx: Context): Live = of(ctx).takeIf(::onAir) ?: throw ApiError(409, "This live has ended.", "ENDED")

    private fun hosted(ctx: Context): Live = of(ctx).takeIf { it.host.id == ctx.user().id }
        ?: throw ApiError(403, "Only its host can do this.", "NOT_HOST")

    private fun url(ctx: Context, l: Live, what: String) = "${ctx.scheme()}://${ctx.host()}/api/live/${l.id}/$what"

    private fun count(l: Live) = buildJsonObject { put("viewers", l.viewers.size) }

    private fun viewersChanged(l: Live) = tell(l, event("live_viewers", l, "viewers" to JsonPrimitive(l.viewers.size)))

    /** The app's LiveItem of [l] as [user] sees it. */
    private fun item(l: Live, user: User, ctx: Context) = buildJsonObject {
        put("id", l.id); put("title", l.title); put("startedAt", l.startedAt); put("live", onAir(l))
        put("mine", l.host.id == user.id); put("profile", Profiles.mini(l.profile)); put("viewers", l.viewers.size)
        put("whepUrl", url(ctx, l, "whep")); put("iceServers", JsonArray(emptyList())); put("comments", JsonArray(l.comments))
    }

    /** One media line of an SDP offer. */
    private class Section(val kind: String, val formats: String) {
        var mid = ""
        var direction = "sendrecv"
        var msid: String? = null
        val maps = mutableListOf<String>()
    }

    private fun sections(sdp: String): List<Section> {
        val out = mutableListOf<Section>()
        for (line in sdp.lines().map { it.trim() }) {
            val m = out.lastOrNull()
            when {
                line.startsWith("m=") -> line.removePrefix("m=").split(" ").let { out += Section(it[0], it.drop(3).joinToString(" ")) }
                m == null -> Unit
                line.startsWith("a=mid:") -> m.mid = line.removePrefix("a=mid:")
                line.startsWith("a=msid:") -> m.msid = line.removePrefix("a=msid:")
                line.startsWith("a=rtpmap:") -> m.maps += line
                line in setOf("a=sendrecv", "a=sendonly", "a=recvonly", "a=inactive") -> m.direction = line.removePrefix("a=")
            }
        }
        return out
    }

    /**
     * Answers the SDP offer of the request: each media line turned around, [tracks] sent on the lines
     * that ask to receive their kind, and one host candidate at this server's address. Gives the
     * tracks that the offer sends ("stream track" by media kind).
     */
    internal fun answer(ctx: Context, tracks: Map<String, String>): Map<String, String> {
        val offer = sections(ctx.body())
        if (!ctx.body().startsWith("v=0") || offer.isEmpty() || offer.any { it.mid.isEmpty() }) throw ApiError(400, "This is no SDP offer.", "BAD_SDP")
        val host = ctx.req().localAddr
        val ufrag = Store.newId().take(8)
        val pwd = Store.newId().replace("-", "")
        val sdp = StringBuilder("v=0\r\no=- ${System.nanoTime()} 2 IN IP4 $host\r\ns=-\r\nt=0 0\r\n")
        for (m in offer) {
            val send = m.direction in setOf("recvonly", "sendrecv") && tracks[m.kind] != null
            val receive = m.direction in setOf("sendonly", "sendrecv")
            val direction = if (send) (if (receive) "sendrecv" else "sendonly") else if (receive) "recvonly" else "inactive"
            sdp.append("m=${m.kind} 9 UDP/TLS/RTP/SAVPF ${m.formats}\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:$ufrag\r\na=ice-pwd:$pwd\r\n")
                .append("a=setup:passive\r\na=mid:${m.mid}\r\na=$direction\r\n")
            if (send) sdp.append("a=msid:${tracks[m.kind]}\r\n")
            m.maps.forEach { sdp.append(it).append("\r\n") }
            sdp.append("a=candidate:1 1 udp 2122260223 $host ${ctx.port()} typ host\r\na=end-of-candidates\r\n")
        }
        ctx.status(201).header("Location", ctx.path()).contentType("application/sdp").result(sdp.toString())
        return offer.filter { it.msid != null && it.direction in setOf("sendonly", "sendrecv") }.associate { it.kind to it.msid!! }
    }

    fun routes(app: Javalin) = app.apply {
        // One live at a time: starting another ends the host's earlier one.
        post("/api/live") { ctx ->
            val user = ctx.user()
            val me = Friends.myProfile(user)
            lives.values.filter { it.host.id == user.id && it.live }.forEach(::end)
            val title = (ctx.jsonBody()["title"] as? JsonPrimitive)?.contentOrNull?.trim()?.take(120)?.ifEmpty { null }
            val l = Live(Store.newId(), user, me, title).also { lives[it.id] = it }
            Notifications.add(Friends.of(me.id).mapNotNull(Profiles.byId::get).flatMap { it.members }, "IS_LIVE", me)
            ctx.reply(buildJsonObject {
                put("id", l.id); put("path", "live/${l.id}"); put("whipUrl", url(ctx, l, "whip")); put("title", l.title)
                put("iceServers", JsonArray(emptyList()))
            })
        }
        // What is on air now from my profile and my friends', newest first.
        get("/api/live") { ctx ->
            val user = ctx.user()
            val me = Friends.myProfile(user).id
            ctx.reply(JsonArray(lives.values.filter { (it.profile.id == me || Friends.areFriends(me, it.profile.id)) && onAir(it) }
                .sortedByDescending { it.startedAt }.map { item(it, user, ctx) }))
        }
        get("/api/live/{id}") { ctx -> ctx.reply(item(of(ctx), ctx.user(), ctx)) }
        post("/api/live/{id}/join") { ctx ->
            val l = playing(ctx)
            if (l.viewers.add(ctx.user().id)) viewersChanged(l)
            ctx.reply(count(l))
        }
        post("/api/live/{id}/leave") { ctx ->
            val l = of(ctx)
            if (l.viewers.remove(ctx.user().id)) viewersChanged(l)
            ctx.reply(ok())
        }
        post("/api/live/{id}/beat") { ctx ->
            val l = hosted(ctx).also { it.beatAt = System.currentTimeMillis() }
            ctx.reply(count(l))
        }
        post("/api/live/{id}/end") { ctx ->
            hosted(ctx).takeIf { it.live }?.let(::end)
            ctx.reply(ok())
        }
        post("/api/live/{id}/comments") { ctx ->
            val l = playing(ctx)
            val c = buildJsonObject {
                put("id", Store.newId()); put("profile", Profiles.mini(Friends.myProfile(ctx.user())))
                put("text", ctx.jsonBody().text("text", "a comment").take(300)); put("at", Store.now())
            }
            l.comments += c
            tell(l, event("live_comment", l, "comment" to c))
            ctx.reply(c)
        }
        // The sender shows its own heart at once; everyone else hears of it.
        post("/api/live/{id}/react") { ctx ->
            val l = playing(ctx)
            tell(l, event("live_reaction", l), ctx.user().id)
            ctx.reply(ok())
        }
        // WHIP: the host's offer; the tracks it sends are what WHEP viewers get.
        post("/api/live/{id}/whip") { ctx ->
            val l = hosted(ctx).takeIf(::onAir) ?: throw ApiError(409, "This live has ended.", "ENDED")
            l.tracks = answer(ctx, emptyMap())
        }
        post("/api/live/{id}/whep") { ctx ->
            val l = playing(ctx)
            answer(ctx, l.tracks)
        }
    }
}
