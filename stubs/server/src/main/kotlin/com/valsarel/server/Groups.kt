// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import io.javalin.Javalin
import io.javalin.http.Context
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class GroupMessage(val id: String, var text: String?, val sender: User, val senderProfileId: String) {
    val createdAt = Store.now()
    var deleted = false
}

/**
 * A group of profiles with its chat. [audience] is COUPLES, SINGLES or MIXED; with [approval] the
 * owner admits each one who asks. An event's chat is a group too ([eventId]): its members are the
 * event's host and approved guests, and it shows in no directory.
 */
class Group(val id: String, var name: String, var about: String?, var city: String?, var audience: String, var approval: Boolean, val ownerId: String, val eventId: String? = null) {
    /** Profile id → OWNER or MEMBER, in the order they joined. */
    val members = ConcurrentHashMap<String, String>().also { it[ownerId] = "OWNER" }
    /** Profile id → when they asked to join. */
    val requests = ConcurrentHashMap<String, String>()
    /** Profile id → (who invited them, when). */
    val invites = ConcurrentHashMap<String, Pair<String, String>>()
    val messages = CopyOnWriteArrayList<GroupMessage>()
    val createdAt = Store.now()
    var closed = false
}

/** Groups: the directory, joining and leaving, requests and invites, and the group chats with their live events. */
object Groups {
    private val audiences = setOf("COUPLES", "SINGLES", "MIXED")
    val groups = ConcurrentHashMap<String, Group>()

    fun memberIds(g: Group): List<String> = g.eventId?.let { Events.chatMembers(it) } ?: g.members.keys.toList()

    fun isMember(g: Group, profileId: String) = profileId in memberIds(g)

    private fun fits(g: Group, p: Profile) = when (g.audience) {
        "COUPLES" -> p.kind == "COUPLE"
        "SINGLES" -> p.kind != "COUPLE"
        else -> true
    }

    private fun status(g: Group, me: String) = when {
        isMember(g, me) -> "MEMBER"
        g.requests.containsKey(me) -> "REQUESTED"
        g.invites.containsKey(me) -> "INVITED"
        else -> null
    }

    /** The open group [id] (404 when closed or unknown). */
    fun of(id: String): Group = groups[id]?.takeIf { !it.closed } ?: throw ApiError(404, "This group is no longer there.", "NOT_FOUND")

    /** [g], unless it is an event's chat: that one is the event's, and nobody leaves, closes or invites to it. */
    private fun notEventChat(g: Group) = g.also { if (it.eventId != null) throw ApiError(409, "This is the event's chat: it ends with the event.", "EVENT_CHAT") }

    private fun owned(ctx: Context): Pair<Group, Profile> {
        val me = Friends.myProfile(ctx.user())
        val g = notEventChat(of(ctx.pathParam("id")))
        if (g.ownerId != me.id) throw ApiError(403, "Only the group's owner can do this.", "NOT_OWNER")
        return g to me
    }

    fun card(g: Group, me: String) = buildJsonObject {
        put("id", g.id); put("name", g.name); put("about", g.about); put("city", g.city)
        put("audience", g.audience); put("approval", g.approval); put("members", memberIds(g).size)
        put("owner", Profiles.mini(Profiles.byId[g.ownerId]!!)); put("myStatus", status(g, me)); put("mine", g.ownerId == me)
    }

    fun detail(g: Group, viewer: User): JsonObject = buildJsonObject {
        val me = Friends.myProfile(viewer)
        val mine = g.ownerId == me.id
        val myStatus = status(g, me.id)
        put("id", g.id); put("name", g.name); put("about", g.about); put("city", g.city)
        put("audience", g.audience); put("approval", g.approval)
        put("owner", Profiles.mini(Profiles.byId[g.ownerId]!!)); put("mine", mine); put("myStatus", myStatus)
        put("canJoin", myStatus == null && g.eventId == null && fits(g, me))
        val ids = memberIds(g)
        put("members", buildJsonArray {
            for (id in ids) add(buildJsonObject { put("role", if (id == g.ownerId) "OWNER" else "MEMBER"); put("profile", Profiles.mini(Profiles.byId[id]!!)) })
        })
        put("memberCount", ids.size)
        put("requests", buildJsonArray {
            if (mine) g.requests.entries.sortedBy { it.value }.forEach { (id, at) -> add(buildJsonObject { put("profile", Profiles.mini(Profiles.byId[id]!!)); put("at", at) }) }
        })
        put("events", Events.cardsOfGroup(g.id, viewer))
    }

    fun message(m: GroupMessage, viewer: User) = buildJsonObject {
        put("id", m.id)
        put("text", if (m.deleted) null else m.text)
        put("deleted", m.deleted)
        put("createdAt", m.createdAt)
        put("fromMe", m.sender.id == viewer.id)
        put("sender", Profiles.mini(Profiles.byId[m.senderProfileId]!!))
        put("senderName", m.sender.name)
    }

    /** Sends a live event to every account of the group's members; [body] is built for each account. */
    private fun broadcast(g: Group, body: (User) -> JsonObject) {
        for (u in memberIds(g).mapNotNull(Profiles.byId::get).flatMap { it.members }) Hub.send(u.id, body(u))
    }

    /** The group [id] whose chat [user] takes part in; 403 for others. */
    private fun chatOf(user: User, id: String): Group {
        val g = of(id)
        if (!isMember(g, Friends.myProfile(user).id)) throw ApiError(403, "Only the group's members can see its chat.", "NOT_MEMBER")
        return g
    }

    fun routes(app: Javalin) = app.apply {
        get("/api/groups") { ctx ->
            val me = Friends.myProfile(ctx.user()).id
            val audience = ctx.queryParam("audience")
            val city = ctx.queryParam("city")?.trim()?.lowercase()
            val mine = ctx.queryParam("mine") == "1"
            ctx.reply(buildJsonArray {
                groups.values.filter { g ->
                    !g.closed && g.eventId == null && (audience == null || g.audience == audience) &&
                        (city.isNullOrEmpty() || g.city?.lowercase()?.contains(city) == true) && (!mine || isMember(g, me))
                }.sortedByDescending { it.createdAt }.forEach { add(card(it, me)) }
            })
        }
        post("/api/groups") { ctx ->
            val user = ctx.user()
            val me = Friends.myProfile(user)
            val b = ctx.jsonBody()
            val audience = (b["audience"] as? JsonPrimitive)?.content?.takeIf { it in audiences } ?: throw ApiError(400, "Please pick who the group is for.", "BAD_AUDIENCE")
            val g = Group(Store.newId(), b.text("name", "the group's name").take(60), (b["about"] as? JsonPrimitive)?.content?.trim()?.ifEmpty { null },
                (b["city"] as? JsonPrimitive)?.content?.trim()?.ifEmpty { null }, audience, (b["approval"] as? JsonPrimitive)?.boolean ?: true, me.id)
            groups[g.id] = g
            ctx.reply(detail(g, user))
        }
        get("/api/groups/{id}") { ctx -> ctx.reply(detail(of(ctx.pathParam("id")), ctx.user())) }
        // Asking to join: a member straight away, unless the owner approves each one; an invitee joins at once.
        post("/api/groups/{id}/join") { ctx ->
            val user = ctx.user()
            val me = Friends.myProfile(user)
            val g = of(ctx.pathParam("id"))
            synchronized(g) {
                if (status(g, me.id) in setOf("MEMBER", "REQUESTED")) throw ApiError(409, "You have already asked to join.", "ALREADY_ASKED")
                if (g.eventId != null || !fits(g, me)) throw ApiError(403, "This group is for ${g.audience.lowercase()} only.", "NOT_FOR_YOU")
                if (g.approval && g.invites.remove(me.id) == null) g.requests[me.id] = Store.now()
                else { g.invites.remove(me.id); g.members[me.id] = "MEMBER" }
            }
            ctx.reply(detail(g, user))
        }
        post("/api/groups/{id}/leave") { ctx ->
            val me = Friends.myProfile(ctx.user()).id
            val g = notEventChat(of(ctx.pathParam("id")))
            if (g.ownerId == me) throw ApiError(400, "The owner can't leave the group; close it instead.", "OWNER")
            if (g.members.remove(me) == null) throw ApiError(409, "You are not a member of this group.", "NOT_MEMBER")
            ctx.reply(buildJsonObject { put("ok", true) })
        }
        delete("/api/groups/{id}") { ctx ->
            owned(ctx).first.closed = true
            ctx.reply(buildJsonObject { put("ok", true) })
        }
        post("/api/groups/{id}/members/{profileId}") { ctx ->
            val (g, _) = owned(ctx)
            val id = ctx.pathParam("profileId")
            val approve = (ctx.jsonBody()["approve"] as? JsonPrimitive)?.boolean ?: throw ApiError(400, "Please approve or decline.", "MISSING_FIELD")
            if (g.requests.remove(id) == null) throw ApiError(409, "This request was already answered.", "ALREADY_ANSWERED")
            if (approve) g.members[id] = "MEMBER"
            ctx.reply(detail(g, ctx.user()))
        }
        post("/api/groups/{id}/invite") { ctx ->
            val (g, me) = owned(ctx)
            val to = Profiles.byId[ctx.jsonBody().text("profileId", "who to invite")] ?: throw ApiError(404, "This profile no longer exists.", "NOT_FOUND")
            if (!Friends.areFriends(me.id, to.id)) throw ApiError(403, "You can invite your friends only.", "NOT_FRIENDS")
            if (status(g, to.id) != null) throw ApiError(409, "They are already a member, or already asked or invited.", "ALREADY")
            if (!fits(g, to)) throw ApiError(403, "This group is for ${g.audience.lowercase()} only.", "NOT_FOR_THEM")
            g.invites[to.id] = me.id to Store.now()
            ctx.reply(buildJsonObject { put("ok", true) })
        }
        get("/api/group-invites") { ctx ->
            val me = Friends.myProfile(ctx.user()).id
            ctx.reply(buildJsonArray {
                groups.values.filter { !it.closed && it.invites.containsKey(me) }.forEach { g ->
                    val (from, at) = g.invites[me]!!
                    add(buildJsonObject {
                        put("groupId", g.id); put("name", g.name); put("audience", g.audience); put("city", g.city)
                        put("from", Profiles.mini(Profiles.byId[from]!!)); put("at", at)
                    })
                }
            })
        }
        post("/api/groups/{id}/invite/answer") { ctx ->
            val me = Friends.myProfile(ctx.user()).id
            val g = of(ctx.pathParam("id"))
            val accept = (ctx.jsonBody()["accept"] as? JsonPrimitive)?.boolean ?: throw ApiError(400, "Please accept or decline.", "MISSING_FIELD")
            if (g.invites.remove(me) == null) throw ApiError(409, "This invite is no longer open.", "NO_INVITE")
            if (accept) g.members[me] = "MEMBER"
            ctx.reply(buildJsonObject { put("ok", true) })
        }
        get("/api/group-chats") { ctx ->
            val me = Friends.myProfile(ctx.user()).id
            ctx.reply(buildJsonArray {
                groups.values.filter { !it.closed && isMember(it, me) }
                    .sortedByDescending { it.messages.lastOrNull()?.createdAt ?: it.createdAt }
                    .forEach { g ->
                        add(buildJsonObject {
                            put("id", g.id); put("name", g.name)
                            g.messages.lastOrNull()?.let { m -> put("last", buildJsonObject { put("text", if (m.deleted) null else m.text); put("at", m.createdAt) }) }
                        })
                    }
            })
        }
        // Oldest first; nextBefore pages on to earlier messages.
        get("/api/groups/{id}/messages") { ctx ->
            val user = ctx.user()
            val g = chatOf(user, ctx.pathParam("id"))
            val (page, next) = Chats.page(g.messages, ctx.queryParam("before")) { it.createdAt }
            ctx.reply(buildJsonObject {
                put("items", buildJsonArray { page.forEach { add(message(it, user)) } })
                put("nextBefore", next)
            })
        }
        post("/api/groups/{id}/messages") { ctx ->
            val user = ctx.user()
            val g = chatOf(user, ctx.pathParam("id"))
            val m = GroupMessage(Store.newId(), ctx.jsonBody().text("text", "a message").take(4000), user, user.profileId!!)
            g.messages += m
            broadcast(g) { u -> buildJsonObject { put("type", "group_message"); put("groupId", g.id); put("message", message(m, u)) } }
            ctx.reply(message(m, user))
        }
        // The sender, or the group's owner, deletes a message for everyone.
        delete("/api/groups/{id}/messages/{messageId}") { ctx ->
            val user = ctx.user()
            val g = chatOf(user, ctx.pathParam("id"))
            val m = g.messages.firstOrNull { it.id == ctx.pathParam("messageId") && !it.deleted } ?: throw ApiError(404, "This message is no longer there.", "NOT_FOUND")
            if (m.sender.id != user.id && g.ownerId != user.profileId) throw ApiError(403, "You can delete your own messages only.", "NOT_YOURS")
            m.deleted = true
            m.text = null
            broadcast(g) { buildJsonObject { put("type", "group_message_deleted"); put("groupId", g.id); put("messageId", m.id) } }
            ctx.reply(buildJsonObject { put("ok", true) })
        }
    }
}
