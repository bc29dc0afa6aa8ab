// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import io.javalin.Javalin
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** One message of a one-to-one chat; [kind] is TEXT, or what the area that posts it names (POST, STORY_REPLY…). */
class Message(
    val id: String, val conversationId: String, val kind: String, var text: String?,
    val sender: User, val senderProfileId: String, val meta: JsonObject? = null, val replyTo: Message? = null,
) {
    val createdAt = Store.now()
    var deleted = false
}

/** A chat between two profiles (each a single or a couple, whose accounts all take part). */
class Conversation(val id: String, val a: String, val b: String) {
    val messages = CopyOnWriteArrayList<Message>()
    val createdAt = Store.now()
    var disappearHours = 0
    /** Up to when each profile has read the chat. */
    val readUpTo = ConcurrentHashMap<String, String>()

    fun other(profileId: String) = if (profileId == a) b else a
    val users: List<User> get() = listOf(a, b).mapNotNull(Profiles.byId::get).flatMap { it.members }
}

/** One-to-one chats between friends: the conversations, their messages and the "message" event. */
object Chats {
    const val PAGE = 30
    val conversations = ConcurrentHashMap<String, Conversation>()

    /** The chat of the two profiles, made on first use. */
    @Synchronized fun between(p: String, q: String): Conversation =
        conversations.values.firstOrNull { (it.a == p && it.b == q) || (it.a == q && it.b == p) }
            ?: Conversation(Store.newId(), p, q).also { conversations[it.id] = it }

    /** The conversation [id] if [user]'s profile takes part in it; 404 otherwise. */
    fun of(user: User, id: String): Conversation = conversations[id]?.takeIf { user.profileId == it.a || user.profileId == it.b }
        ?: throw ApiError(404, "This chat is no longer there.", "NOT_FOUND")

    /** Adds a message from [sender] and sends it live to every account of both profiles. */
    fun post(c: Conversation, sender: User, kind: String, text: String?, meta: JsonObject? = null, replyTo: Message? = null): Message {
        val m = Message(Store.newId(), c.id, kind, text, sender, sender.profileId!!, meta, replyTo)
        c.messages += m
        c.readUpTo[m.senderProfileId] = m.createdAt
        for (u in c.users) Hub.send(u.id, buildJsonObject {
            put("type", "message"); put("conversationId", c.id); put("message", message(m, u))
        })
        return m
    }

    /** The app's ChatMessage of [m] as [viewer] sees it. */
    fun message(m: Message, viewer: User): JsonObject = buildJsonObject {
        put("id", m.id)
        put("conversationId", m.conversationId)
        put("kind", m.kind)
        put("text", if (m.deleted) null else m.text)
        put("senderProfileId", m.senderProfileId)
        put("senderUserId", m.sender.id)
        put("senderGender", m.sender.gender)
        put("senderName", m.sender.name)
        put("fromMe", m.sender.id == viewer.id)
        put("ours", m.senderProfileId == viewer.profileId)
        put("createdAt", m.createdAt)
        put("deleted", m.deleted)
        if (!m.deleted) m.meta?.let { put("meta", it) }
        m.replyTo?.let { r ->
            put("reply", buildJsonObject {
                put("id", r.id); put("kind", r.kind); put("text", if (r.deleted) "" else r.text.orEmpty())
                put("fromMe", r.sender.id == viewer.id); put("senderName", r.sender.name)
            })
        }
    }

    /** The page of [all] (oldest first) that ends before the instant [before], and the cursor to the page before it. */
    fun <T> page(all: List<T>, before: String?, at: (T) -> String): Pair<List<T>, String?> {
        val older = all.filter { before == null || at(it) < before }
        val page = older.takeLast(PAGE)
        return page to if (older.size > PAGE) at(page.first()) else null
    }

    fun unread(c: Conversation, profileId: String): Int {
        val read = c.readUpTo[profileId].orEmpty()
        return c.messages.count { it.senderProfileId != profileId && it.createdAt > read }
    }

    /** The app's Conversation of [c] as [viewer] sees it. */
    fun conversation(c: Conversation, viewer: User): JsonObject = buildJsonObject {
        val me = viewer.profileId!!
        val other = c.other(me)
        val last = c.messages.lastOrNull()
        put("id", c.id)
        put("profile", Profiles.mini(Profiles.byId[other]!!))
        last?.let { m ->
            put("lastMessage", buildJsonObject {
                put("text", if (m.deleted) null else m.text ?: m.kind.lowercase()); put("at", m.createdAt); put("mine", m.senderProfileId == me)
            })
        }
        put("lastMessageAt", last?.createdAt ?: c.createdAt)
        put("unread", unread(c, me))
        put("canSend", Friends.areFriends(me, other))
        put("disappearHours", c.disappearHours)
    }

    fun routes(app: Javalin) = app.apply {
        get("/api/chat/conversations") { ctx ->
            val user = ctx.user()
            val me = Friends.myProfile(user).id
            ctx.reply(buildJsonArray {
                conversations.values.filter { it.a == me || it.b == me }
                    .sortedByDescending { it.messages.lastOrNull()?.createdAt ?: it.createdAt }
                    .forEach { add(conversation(it, user)) }
            })
        }
        get("/api/chat/conversations/{id}") { ctx -> ctx.user().let { ctx.reply(conversation(of(it, ctx.pathParam("id")), it)) } }
        post("/api/chat/with/{profileId}") { ctx ->
            val user = ctx.user()
            val me = Friends.myProfile(user).id
            val other = Profiles.byId[ctx.pathParam("profileId")] ?: throw ApiError(404, "This profile no longer exists.", "NOT_FOUND")
            if (!Friends.areFriends(me, other.id)) throw ApiError(403, "You can chat with friends only. Send a friend request first.", "NOT_FRIENDS")
            ctx.reply(conversation(between(me, other.id), user))
        }
        // Oldest first; nextBefore pages on to earlier messages.
        get("/api/chat/conversations/{id}/messages") { ctx ->
            val user = ctx.user()
            val c = of(user, ctx.pathParam("id"))
            val (page, next) = page(c.messages, ctx.queryParam("before")) { it.createdAt }
            ctx.reply(buildJsonObject {
                put("items", buildJsonArray { page.forEach { add(message(it, user)) } })
                put("seenUpTo", c.readUpTo[c.other(user.profileId!!)])
                put("nextBefore", next)
            })
        }
        post("/api/chat/conversations/{id}/messages") { ctx ->
            val user = ctx.user()
            val c = of(user, ctx.pathParam("id"))
            val b = ctx.jsonBody()
            if (!Friends.areFriends(c.a, c.b)) throw ApiError(403, "You can chat with friends only.", "NOT_FRIENDS")
            val text = b.text("text", "a message").take(4000)
            val reply = (b["replyToId"] as? JsonPrimitive)?.content?.let { id -> c.messages.firstOrNull { it.id == id } }
            ctx.reply(message(post(c, user, "TEXT", text, replyTo = reply), user))
        }
    }
}
