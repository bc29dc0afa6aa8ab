// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import io.javalin.Javalin
import io.javalin.http.Context
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** A photo whose faces the phone did not pixelate: it is served to others (at /api/media/[mediaId]) only once staff checked it. */
class PhotoCheck(val mediaId: String, val purpose: String, val profileId: String, val postId: String?, original: ByteArray, val note: String?) {
    val createdAt = Store.now()
    /** The photo as it came, with the areas that its author hid on it while it waits (see [replace]). */
    var original = original; private set
    var image: BufferedImage? = ImageIO.read(ByteArrayInputStream(original)); private set
    /** REVIEW, BLURRED (checked, the faces that staff marked pixelated) or REJECTED. */
    var status = "REVIEW"

    fun replace(bytes: ByteArray) { original = bytes; image = ImageIO.read(ByteArrayInputStream(bytes)) }
}

/** A post that waits for staff approval. */
class PostReview(val id: String, val profileId: String, val caption: String?, val mediaIds: List<String>) {
    val createdAt = Store.now()
    /** IN_REVIEW, PUBLISHED or REJECTED. */
    var status = "IN_REVIEW"
    var reason: String? = null
}

/** The signed-in account if it is staff (see Store's LIBER_STAFF); 403 for members. */
fun Context.staff(): User = user().takeIf { it.role != "MEMBER" } ?: throw ApiError(403, "Only staff can do this.", "NOT_STAFF")

/** Staff's queues: photos waiting for a face check and posts waiting for approval, and their decisions. */
object Moderation {
    val photos = ConcurrentHashMap<String, PhotoCheck>()
    val posts = ConcurrentHashMap<String, PostReview>()

    /**
     * Queues a post by [author] whose [files] (bytes) the phone did not pixelate: each photo for a face
     * check (served at /api/media/{its id} once checked), the post for approval.
     */
    fun submit(author: Profile, caption: String?, files: List<ByteArray>, postId: String = Store.newId(),
               mediaIds: List<String> = files.map { Store.newId() }): PostReview {
        val post = PostReview(postId, author.id, caption, mediaIds)
        files.zip(post.mediaIds) { bytes, id -> photos[id] = PhotoCheck(id, "POST", author.id, post.id, bytes, "Posted without the phone's face pixelation") }
        return post.also { posts[it.id] = it }
    }

    /** [bytes] with each box (x, y, w, h in pixels) pixelated in blocks, as a PNG. */
    private fun pixelate(image: BufferedImage, boxes: List<List<Float>>): ByteArray {
        for ((x, y, w, h) in boxes) {
            val x0 = x.toInt().coerceIn(0, image.width); val y0 = y.toInt().coerceIn(0, image.height)
            val x1 = (x + w).toInt().coerceIn(x0, image.width); val y1 = (y + h).toInt().coerceIn(y0, image.height)
            val block = maxOf(8, minOf(x1 - x0, y1 - y0) / 10)
            for (by in y0 until y1 step block) for (bx in x0 until x1 step block) {
                val ex = minOf(bx + block, x1); val ey = minOf(by + block, y1)
                val px = (by until ey).flatMap { j -> (bx until ex).map { i -> image.getRGB(i, j) } }
                val avg = (0..3).fold(0) { acc, c -> acc or (px.sumOf { (it ushr (c * 8)) and 0xFF } / px.size shl (c * 8)) }
                for (j in by until ey) for (i in bx until ex) image.setRGB(i, j, avg)
            }
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun photoJson(c: PhotoCheck) = buildJsonObject {
        put("id", c.mediaId); put("purpose", c.purpose); put("postId", c.postId); put("profileId", c.profileId)
        put("reviewNote", c.note); put("width", c.image?.width); put("height", c.image?.height); put("createdAt", c.createdAt)
        Profiles.byId[c.profileId]?.let { put("profile", Profiles.mini(it)) }
    }

    /** The check of the photo kept under [path] (its id, or a post's media url) while it waits for staff. */
    fun waiting(path: String) = photos[path.substringAfterLast('/')]?.takeIf { it.status == "REVIEW" }

    private fun photo(ctx: Context): PhotoCheck = waiting(ctx.pathParam("id")) ?: throw ApiError(404, "This photo was already checked.", "NOT_FOUND")

    /** Tells the people of the profile [profileId] about a decision on their post or photo. */
    private fun tell(profileId: String, type: String, postId: String?, data: JsonObject? = null) =
        Profiles.byId[profileId]?.let { Notifications.add(it.members, type, null, if (postId != null) "POST" else null, postId, data) }

    fun routes(app: Javalin) = app.apply {
        get("/api/admin/review/media") { ctx ->
            ctx.staff()
            ctx.reply(JsonArray(photos.values.filter { it.status == "REVIEW" }.sortedBy { it.createdAt }.map(::photoJson)))
        }
        get("/api/admin/review/posts") { ctx ->
            ctx.staff()
            ctx.reply(JsonArray(posts.values.filter { it.status == "IN_REVIEW" }.sortedBy { it.createdAt }.map { p ->
                buildJsonObject {
                    put("id", p.id); put("caption", p.caption); put("status", p.status); put("createdAt", p.createdAt)
                    Profiles.byId[p.profileId]?.let { put("profile", Profiles.mini(it)) }
                    putJsonArray("media") {
                        for (id in p.mediaIds) photos[id]?.let { c ->
                            add(buildJsonObject {
                                put("id", id); put("status", c.status); put("width", c.image?.width); put("height", c.image?.height)
                                if (c.status == "BLURRED") put("url", "/api/media/$id")
                            })
                        }
                    }
                }
            }))
        }
        // Served by its random id while staff judge it, as /api/media/{id} is: the app's image loader sends no token.
        get("/api/admin/media/{id}/original") { ctx -> ctx.result(photo(ctx).original) }
        // The faces that staff marked are pixelated (no boxes: the photo has no face), and the photo is served from then on.
        post("/api/admin/media/{id}/mark-faces") { ctx ->
            ctx.staff()
            val c = photo(ctx)
            val image = c.image ?: throw ApiError(400, "This photo can't be read.", "BAD_IMAGE")
            val boxes = (ctx.jsonBody()["boxes"] as? JsonArray ?: JsonArray(emptyList())).map { b ->
                listOf("x", "y", "w", "h").map { ((b as? JsonObject)?.get(it) as? JsonPrimitive)?.floatOrNull ?: throw ApiError(400, "Each face needs x, y, w and h.", "BAD_BOX") }
            }
            Media.put(c.mediaId, pixelate(image, boxes), "image/png")
            c.status = "BLURRED"
            ctx.reply(buildJsonObject { put("ok", true) })
        }
        post("/api/admin/media/{id}/reject") { ctx ->
            ctx.staff()
            val c = photo(ctx)
            val reason = ctx.jsonBody().text("reason", "a reason")
            c.status = "REJECTED"
            tell(c.profileId, "PHOTO_REJECTED", c.postId, buildJsonObject { put("reason", reason) })
            ctx.reply(buildJsonObject { put("ok", true) })
        }
        post("/api/admin/posts/{id}/decide") { ctx ->
            ctx.staff()
            val p = posts[ctx.pathParam("id")]?.takeIf { it.status == "IN_REVIEW" } ?: throw ApiError(404, "This post was already decided.", "NOT_FOUND")
            val b = ctx.jsonBody()
            val approve = (b["approve"] as? JsonPrimitive)?.booleanOrNull ?: throw ApiError(400, "Please approve or reject.", "MISSING_FIELD")
            p.reason = (b["reason"] as? JsonPrimitive)?.content
            p.status = if (approve) "PUBLISHED" else "REJECTED"
            Posts.posts[p.id]?.let { it.status = p.status; if (approve) it.publishedAt = Store.now() }
            tell(p.profileId, if (approve) "POST_APPROVED" else "POST_REJECTED", p.id, p.reason?.let { buildJsonObject { put("reason", it) } })
            ctx.reply(buildJsonObject { put("ok", true) })
        }
    }
}
