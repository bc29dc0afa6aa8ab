// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import io.javalin.Javalin
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/** A chat photo; a view-once one is dropped when the other side opens it. */
class Photo(@Volatile var bytes: ByteArray?, val viewOnce: Boolean, val facesHidden: Int?) {
    @Volatile var opened = false
}

/** A voice note: AAC in MPEG-4, as the app records it. */
class Voice(@Volatile var bytes: ByteArray?, val durationMs: Long)

/**
 * One message of a one-to-one chat; [kind] is TEXT, PHOTO, VOICE, CALL, or what the area that posts
 * it names (POST, STORY_REPLY…).
 */
class Message(
    val id: String, val conversationId: String, val kind: String, var text: String?,
    val sender: User, val senderProfileId: String, val meta: JsonObject? = null, val replyTo: Message? = null,
    val photo: Photo? = null, val voice: Voice? = null,
) {
    val createdAt = Store.now()
    var deleted = false
    /** Set while the chat's disappearing setting is on. */
    var expiresAt: String? = null
    /** Each account's reaction, in the order they came. */
    val reactions = LinkedHashMap<String, String>()
}

/** A chat between two profiles (each a single or a couple, whose accounts all take part). */
class Conversation(val id: String, val a: String, val b: String) {
    val messages = CopyOnWriteArrayList<Message>()
    val createdAt = Store.now()
    var disappearHours = 0
    /** Up to when each profile has read the chat. */
    val readUpTo = ConcurrentHashMap<String, String>()
    /** Up to when the messages to each profile reached its phones. */
    val deliveredUpTo = ConcurrentHashMap<String, String>()
    /** When each profile last cleared the chat: it sees only what came later. */
    val clearedAt = ConcurrentHashMap<String, String>()

    fun other(profileId: String) = if (profileId == a) b else a
    /** Whether [profileId] takes part in the chat and neither side blocked the other: it is then listed, counted and opens. */
    fun openTo(profileId: String?) = (profileId == a || profileId == b) && !People.blocked(a, b)
    val users: List<User> get() = listOf(a, b).mapNotNull(Profiles.byId::get).flatMap { it.members }

    /** The messages [profileId] sees: after its last clear, and not yet disappeared (those go for good). */
    fun visible(profileId: String): List<Message> {
        val now = Store.now()
        messages.removeIf { m -> m.expiresAt.let { it != null && it <= now } }
        val cleared = clearedAt[profileId].orEmpty()
        return messages.filter { it.createdAt > cleared }
    }

    /** Sends [event] (built for each account) to every account of both profiles. */
    fun tell(event: (User) -> JsonObject) = users.forEach { Hub.send(it.id, event(it)) }
}

/** One-to-one chats between friends: the conversations, their messages and the "message" event. */
object Chats {
    const val PAGE = 30
    val conversations = ConcurrentHashMap<String, Conversation>()

    /** The chat of the two profiles, made on first use. */
    @Synchronized fun between(p: String, q: String): Conversation =
        conversations.values.firstOrNull { (it.a == p && it.b == q) || (it.a == q && it.b == p) }
            ?: Conversation(Store.newId(), p, q).also { conversations[it.id] = it }

    /** The conversation [id] if [user]'s profile takes part in it and neither side blocked the other; 404 otherwise. */
    fun of(user: User, id: String): Conversation = conversations[id]?.takeIf { it.openTo(user.profileId) }
        ?: throw ApiError(404, "This chat is no longer there.", "NOT_FOUND")

    /** Adds a message from [sender] and sends it live to every account of both profiles. */
    fun post(
        c: Conversation, sender: User, kind: String, text: String?, meta: JsonObject? = null, replyTo: Message? = null,
        photo: Photo? = null, voice: Voice? = null,
    ): Message {
        val m = Message(Store.newId(), c.id, kind, text, sender, sender.profileId!!, meta, replyTo, photo, voice)
        if (c.disappearHours > 0) m.expiresAt = Store.at(Instant.parse(m.createdAt).toEpochMilli() + c.disappearHours * 3_600_000L)
        c.messages += m
        c.readUpTo[m.senderProfileId] = m.createdAt
        c.tell { u -> buildJsonObject { put("type", "message"); put("conversationId", c.id); put("message", message(m, u)) } }
        return m
    }

    /** The message [id] of a chat [user] takes part in, with its chat; 404 otherwise. */
    fun find(user: User, id: String): Pair<Conversation, Message> = conversations.values.firstNotNullOfOrNull { c ->
        c.messages.firstOrNull { it.id == id }?.let { c to it }
    }?.takeIf { (c, _) -> user.profileId == c.a || user.profileId == c.b }
        ?: throw ApiError(404, "This message is no longer there.", "NOT_FOUND")

    private fun gone(what: String): Nothing = throw ApiError(410, "This $what is no longer available.", "GONE")

    /** Checks that [c] is open to sending; returns the message [replyToId] names, if any. */
    private fun sendable(c: Conversation, replyToId: String?): Message? {
        if (!Friends.areFriends(c.a, c.b)) throw ApiError(403, "You can chat with friends only.", "NOT_FRIENDS")
        return replyToId?.let { id -> c.messages.firstOrNull { it.id == id } }
    }

    /** The reactions on [m] as [viewer] sees them: one entry an emoji, with its count. */
    fun reactions(m: Message, viewer: User) = buildJsonArray {
        synchronized(m.reactions) { m.reactions.entries.groupBy({ it.value }, { it.key }) }.forEach { (emoji, by) ->
            add(buildJsonObject { put("emoji", emoji); put("count", by.size); put("mine", viewer.id in by) })
        }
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
        put("expiresAt", m.expiresAt)
        if (!m.deleted) m.meta?.let { put("meta", it) }
        if (!m.deleted) m.photo?.let { p ->
            put("photo", buildJsonObject {
                put("viewOnce", p.viewOnce)
                // A view-once photo is for the other side only, and only until it is opened.
                put("available", p.bytes != null && !(p.viewOnce && viewer.profileId == m.senderProfileId))
                put("opened", p.opened)
                put("facesHidden", p.facesHidden)
            })
        }
        if (!m.deleted) m.voice?.let { v -> put("voice", buildJsonObject { put("durationMs", v.durationMs) }) }
        if (!m.deleted) put("reactions", reactions(m, viewer))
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
        return c.visible(profileId).count { it.senderProfileId != profileId && it.createdAt > read }
    }

    /** The app's Conversation of [c] as [viewer] sees it. */
    fun conversation(c: Conversation, viewer: User): JsonObject = buildJsonObject {
        val me = viewer.profileId!!
        val other = c.other(me)
        val last = c.visible(me).lastOrNull()
        put("id", c.id)
        put("profile", Profiles.mini(Profiles.byId[other]!!))
        put("presence", Hub.presence(Profiles.byId[other]!!))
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
        // "typing" frames from the app go on to the other side's accounts.
        Hub.handlers["typing"] = { user, frame ->
            val c = (frame["conversationId"] as? JsonPrimitive)?.content?.let(conversations::get)
            if (c != null && (user.profileId == c.a || user.profileId == c.b)) Profiles.byId[c.other(user.profileId!!)]?.members?.forEach {
                Hub.send(it.id, buildJsonObject { put("type", "typing"); put("conversationId", c.id) })
            }
        }
        get("/api/chat/conversations") { ctx ->
            val user = ctx.user()
            val me = Friends.myProfile(user).id
            // A chat shows once it holds a message for me (so a cleared one goes until the next).
            ctx.reply(buildJsonArray {
                conversations.values.filter { it.openTo(me) && it.visible(me).isNotEmpty() }
                    .sortedByDescending { it.visible(me).last().createdAt }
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
            val (page, next) = page(c.visible(user.profileId!!), ctx.queryParam("before")) { it.createdAt }
            ctx.reply(buildJsonObject {
                put("items", buildJsonArray { page.forEach { add(message(it, user)) } })
                put("seenUpTo", c.readUpTo[c.other(user.profileId!!)])
                put("deliveredUpTo", c.deliveredUpTo[c.other(user.profileId!!)])
                put("nextBefore", next)
            })
        }
        post("/api/chat/conversations/{id}/messages") { ctx ->
            val user = ctx.user()
            val c = of(user, ctx.pathParam("id"))
            val b = ctx.jsonBody()
            val reply = sendable(c, (b["replyToId"] as? JsonPrimitive)?.content)
            val text = b.text("text", "a message").take(4000)
            ctx.reply(message(post(c, user, "TEXT", text, replyTo = reply), user))
        }
        post("/api/chat/conversations/{id}/photo") { ctx ->
            val user = ctx.user()
            val c = of(user, ctx.pathParam("id"))
            val reply = sendable(c, ctx.formParam("replyToId"))
            val file = ctx.uploadedFile("photo") ?: throw ApiError(400, "Please pick a photo.", "MISSING_FIELD")
            val bytes = file.contentAndClose { it.readBytes() }
            val (shown, faces) = if (ctx.formParam("blurFaces") == "true") Media.hideFaces(bytes) else bytes to null
            val photo = Photo(shown, ctx.formParam("viewOnce") == "true", faces)
            ctx.reply(message(post(c, user, "PHOTO", null, replyTo = reply, photo = photo), user))
        }
        post("/api/chat/conversations/{id}/voice") { ctx ->
            val user = ctx.user()
            val c = of(user, ctx.pathParam("id"))
            val reply = sendable(c, ctx.formParam("replyToId"))
            val file = ctx.uploadedFile("voice") ?: throw ApiError(400, "Please record a voice note.", "MISSING_FIELD")
            val voice = Voice(file.contentAndClose { it.readBytes() }, ctx.formParam("durationMs")?.toLongOrNull()?.coerceAtLeast(0) ?: 0)
            ctx.reply(message(post(c, user, "VOICE", null, replyTo = reply, voice = voice), user))
        }
        get("/api/chat/messages/{id}/photo") { ctx ->
            val user = ctx.user()
            val (c, m) = find(user, ctx.pathParam("id"))
            val p = m.photo?.takeIf { !m.deleted } ?: gone("photo")
            val bytes = synchronized(p) {
                if (p.viewOnce && user.profileId == m.senderProfileId) throw ApiError(403, "A view-once photo opens only for the one it was sent to.", "VIEW_ONCE")
                val b = p.bytes ?: gone("photo")
                if (p.viewOnce) { p.bytes = null; p.opened = true }
                b
            }
            if (p.viewOnce) c.tell { buildJsonObject { put("type", "photo_opened"); put("conversationId", c.id); put("messageId", m.id) } }
            ctx.contentType(if (bytes.take(4) == listOf<Byte>(-119, 80, 78, 71)) "image/png" else "image/jpeg").result(bytes)
        }
        get("/api/chat/messages/{id}/voice") { ctx ->
            val (_, m) = find(ctx.user(), ctx.pathParam("id"))
            val bytes = m.voice?.bytes?.takeIf { !m.deleted } ?: gone("voice note")
            ctx.contentType("audio/mp4").result(bytes)
        }
        post("/api/chat/messages/{id}/react") { ctx ->
            val user = ctx.user()
            val (c, m) = find(user, ctx.pathParam("id"))
            val emoji = ctx.jsonBody().text("emoji", "a reaction")
            if (m.deleted || m.kind == "CALL") throw ApiError(400, "You can't react to this message.", "NOT_REACTABLE")
            // The same emoji again takes the reaction back; another one replaces it.
            synchronized(m.reactions) { if (m.reactions[user.id] == emoji) m.reactions.remove(user.id) else m.reactions[user.id] = emoji }
            c.tell { u ->
                buildJsonObject { put("type", "reaction"); put("conversationId", c.id); put("messageId", m.id); put("reactions", reactions(m, u)) }
            }
            ctx.reply(buildJsonObject { put("messageId", m.id); put("reactions", reactions(m, user)) })
        }
        delete("/api/chat/messages/{id}") { ctx ->
            val user = ctx.user()
            val (c, m) = find(user, ctx.pathParam("id"))
            if (m.sender.id != user.id) throw ApiError(403, "You can delete only your own messages.", "NOT_YOURS")
            if (!m.deleted) {
                m.deleted = true
                m.photo?.bytes = null
                m.voice?.bytes = null
                synchronized(m.reactions) { m.reactions.clear() }
                c.tell { buildJsonObject { put("type", "message_deleted"); put("conversationId", c.id); put("messageId", m.id) } }
            }
            ctx.reply(buildJsonObject {})
        }
        post("/api/chat/conversations/{id}/clear") { ctx ->
            val user = ctx.user()
            of(user, ctx.pathParam("id")).clearedAt[user.profileId!!] = Store.now()
            ctx.reply(buildJsonObject {})
        }
        post("/api/chat/conversations/{id}/disappear") { ctx ->
            val user = ctx.user()
            val c = of(user, ctx.pathParam("id"))
            val hours = (ctx.jsonBody()["hours"] as? JsonPrimitive)?.intOrNull
            if (hours !in setOf(0, 24, 168)) throw ApiError(400, "Messages can disappear after 24 hours or 7 days, or not at all.", "BAD_HOURS")
            c.disappearHours = hours!!
            c.tell { buildJsonObject { put("type", "chat_settings"); put("conversationId", c.id); put("disappearHours", hours) } }
            ctx.reply(conversation(c, user))
        }
        post("/api/chat/conversations/{id}/read") { ctx ->
            val user = ctx.user()
            val c = of(user, ctx.pathParam("id"))
            val at = Store.now()
            c.readUpTo[user.profileId!!] = at
            c.tell { buildJsonObject { put("type", "read"); put("conversationId", c.id); put("profileId", user.profileId); put("at", at) } }
            ctx.reply(buildJsonObject {})
        }
        // Every message to my profile so far reached a phone of mine: the senders see it delivered.
        post("/api/chat/delivered") { ctx ->
            val me = Friends.myProfile(ctx.user()).id
            val at = Store.now()
            for (c in conversations.values.filter { it.a == me || it.b == me }) {
                val since = c.deliveredUpTo[me].orEmpty()
                if (c.messages.none { it.senderProfileId != me && it.createdAt > since }) continue
                c.deliveredUpTo[me] = at
                Profiles.byId[c.other(me)]?.members?.forEach {
                    Hub.send(it.id, buildJsonObject { put("type", "delivered"); put("conversationId", c.id); put("at", at) })
                }
            }
            ctx.reply(buildJsonObject {})
        }
    }
}
