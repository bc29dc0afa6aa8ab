// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import io.javalin.Javalin
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** One notification of one account: [type] says what happened, [actor] who did it, the target what a tap opens. */
class Notification(
    val id: String, val userId: String, val type: String, val actorId: String?,
    val targetType: String?, val targetId: String?, val data: JsonObject?,
) {
    val createdAt = Store.now()
    var read = false
}

/** Each account's notifications, made by the other areas' actions through [add]; the badge counts the unread. */
object Notifications {
    const val PAGE = 30
    val items = CopyOnWriteArrayList<Notification>()

    /**
     * Tells each of [to] that [type] happened (FRIEND_REQUEST, ADMIN_COUPLE_CHECK…), done by
     * [actor]; [targetType] and [targetId] say what a tap opens (POST and its id, REQUESTS,
     * MODERATION, COUPLE_CHECK; without one, the actor's profile). Each gets the live
     * "notification" event.
     */
    fun add(to: Collection<User>, type: String, actor: Profile? = null, targetType: String? = null, targetId: String? = null, data: JsonObject? = null) {
        for (u in to) {
            val n = Notification(Store.newId(), u.id, type, actor?.id, targetType, targetId, data).also(items::add)
            Hub.send(u.id, buildJsonObject { put("type", "notification"); put("kind", type); put("notification", json(n)) })
        }
    }

    fun unread(user: User) = items.count { it.userId == user.id && !it.read }

    private fun json(n: Notification) = buildJsonObject {
        put("id", n.id); put("type", n.type); put("targetType", n.targetType); put("targetId", n.targetId)
        n.data?.let { put("data", it) }; put("read", n.read); put("createdAt", n.createdAt)
        n.actorId?.let(Profiles.byId::get)?.let { put("actor", Profiles.mini(it)) }
    }

    fun routes(app: Javalin) = app.apply {
        // Newest first, a page at a time; nextBefore is the cursor of the next (older) page.
        get("/api/notifications") { ctx ->
            val user = ctx.user()
            val before = ctx.queryParam("before")
            val mine = items.filter { it.userId == user.id && (before == null || it.createdAt < before) }.sortedByDescending { it.createdAt }
            val page = mine.take(PAGE)
            ctx.reply(buildJsonObject {
                putJsonArray("items") { page.forEach { add(json(it)) } }
                put("nextBefore", if (mine.size > PAGE) page.last().createdAt else null)
            })
        }
        post("/api/push/token") { ctx ->
            ctx.user().pushToken = ctx.jsonBody().text("token", "the device's push token")
            ctx.reply(buildJsonObject { put("ok", true) })
        }
        post("/api/notifications/read") { ctx ->
            val user = ctx.user()
            items.filter { it.userId == user.id }.forEach { it.read = true }
            ctx.reply(buildJsonObject { put("ok", true) })
        }
    }
}
