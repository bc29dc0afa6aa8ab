// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import io.javalin.Javalin
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Reels: posts of kind REEL, one video each, kept with the posts (so they are liked, commented on,
 * shared, published and deleted as posts are) but listed apart from the home feed.
 */
object Reels {
    fun routes(app: Javalin) = app.apply {
        // Newest first: one profile's reels when profileId is given (its author sees the unpublished
        // ones too), else the published reels of me and my friends; nextCursor pages on to older ones.
        get("/api/reels") { ctx ->
            val me = Friends.myProfile(ctx.user()).id
            val of = ctx.queryParam("profileId")
            val cursor = ctx.queryParam("cursor")
            val older = Posts.posts.values.filter {
                it.kind == "REEL" && Posts.visible(it, me) && (if (of == null) it.status == "PUBLISHED" else it.author.id == of) &&
                    (cursor == null || it.createdAt < cursor)
            }.sortedByDescending { it.createdAt }
            val page = older.take(Posts.PAGE)
            ctx.reply(buildJsonObject {
                put("items", buildJsonArray { page.forEach { add(Posts.item(it, me)) } })
                put("nextCursor", if (older.size > Posts.PAGE) page.last().createdAt else null)
            })
        }
        post("/api/reels") { ctx ->
            if (ctx.uploadedFiles("video").isEmpty()) throw ApiError(400, "Please pick a video for your reel.", "MISSING_FIELD")
            ctx.reply(Posts.created(Posts.create(ctx, "video", "REEL")))
        }
    }
}
