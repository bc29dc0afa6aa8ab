// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import io.javalin.Javalin
import io.javalin.http.Context
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.put

/** A photo or video of a post; [url] changes when areas are hidden on it. */
class PostMedia(val id: String, var url: String, val kind: String, val width: Int?, val height: Int?, var noBlur: Boolean)

class Comment(val id: String, val body: String, val author: Profile) {
    val createdAt = Store.now()
}

/**
 * A post of a profile. Photos and videos wait for their author's Publish (READY), or for the team
 * when the phone did not pixelate them (IN_REVIEW); text and link posts go out at once.
 */
class Post(val id: String, val author: Profile, val caption: String?, val location: String?, val music: String?,
           val feeling: String?, val link: String?, val tags: MutableList<String>) {
    val createdAt = Store.now()
    /** POST, or REEL for a reel (see Reels). */
    var kind = "POST"
    var status = "READY"
    var publishedAt: String? = null
    var faceNote: String? = null
    val media = CopyOnWriteArrayList<PostMedia>()
    /** Reaction key by profile id. */
    val reactions = ConcurrentHashMap<String, String>()
    val comments = CopyOnWriteArrayList<Comment>()
}

/** Posts, the home feed, reactions, comments and sharing a post to a chat. */
object Posts {
    const val PAGE = 10
    val reactionKeys = setOf("LIKE", "LOVE", "HAHA", "WOW", "SAD", "ANGRY")
    private val linkRe = Regex("^(https?://)?([a-z]+\\.)?(facebook\\.com|fb\\.watch|instagram\\.com)/\\S+$", RegexOption.IGNORE_CASE)
    val posts = ConcurrentHashMap<String, Post>()

    /** Whether [viewer]'s profile may see [p]: its author always, friends and tagged people once it is out. */
    fun visible(p: Post, viewer: String) = p.author.id == viewer ||
        (p.status == "PUBLISHED" && (Friends.areFriends(p.author.id, viewer) || viewer in p.tags))

    fun of(ctx: Context, id: String = ctx.pathParam("id")): Post {
        val me = Friends.myProfile(ctx.user()).id
        return posts[id]?.takeIf { visible(it, me) } ?: throw ApiError(404, "This post is no longer there.", "NOT_FOUND")
    }

    private fun mine(ctx: Context): Post = of(ctx).takeIf { it.author.id == Friends.myProfile(ctx.user()).id }
        ?: throw ApiError(403, "Only its author can do this.", "NOT_AUTHOR")

    private fun link(url: String) = buildJsonObject {
        val u = if (url.startsWith("http")) url else "https://$url"
        val instagram = u.contains("instagram.com", true)
        put("url", u)
        put("provider", if (instagram) "INSTAGRAM" else "FACEBOOK")
        put("embedUrl", if (instagram) u.substringBefore('?').trimEnd('/') + "/embed"
            else "https://www.facebook.com/plugins/video.php?href=" + URLEncoder.encode(u, "UTF-8"))
    }

    /** The app's PostItem of [p] as the profile [viewer] sees it. */
    fun item(p: Post, viewer: String): JsonObject = buildJsonObject {
        p.link?.let { put("link", link(it)) }
        put("id", p.id)
        put("caption", p.caption)
        put("kind", p.kind)
        put("status", p.status)
        put("publishedAt", p.publishedAt)
        put("createdAt", p.createdAt)
        put("profile", Profiles.mini(p.author))
        put("media", buildJsonArray {
            for (m in p.media) add(buildJsonObject {
                put("id", m.id); put("url", m.url); put("status", "READY"); put("kind", m.kind)
                put("width", m.width); put("height", m.height); put("noBlur", m.noBlur)
            })
        })
        put("likes", p.reactions.size)
        put("comments", p.comments.size)
        put("likedByMe", p.reactions.containsKey(viewer))
        put("myReaction", p.reactions[viewer])
        put("reactions", buildJsonArray {
            p.reactions.values.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.take(3).forEach { add(JsonPrimitive(it.key)) }
        })
        put("mine", p.author.id == viewer)
        put("faceNote", p.faceNote)
        put("rejectReason", Moderation.posts[p.id]?.reason?.takeIf { p.status == "REJECTED" })
        put("tagged", buildJsonArray { p.tags.mapNotNull(Profiles.byId::get).forEach { add(Profiles.mini(it)) } })
        put("location", p.location)
        put("music", p.music)
        put("feeling", p.feeling)
    }

    /** A new post of [kind] from the multipart form of posts, posts/video or reels; [files] are its photos or its one video. */
    fun create(ctx: Context, files: String, kind: String = "POST"): Post {
        val me = Friends.myProfile(ctx.user())
        fun form(k: String) = ctx.formParam(k)?.trim()?.ifEmpty { null }
        val link = form("videoLink")?.also { if (!linkRe.matches(it)) throw ApiError(400, "Please paste a Facebook or Instagram video link.", "BAD_LINK") }
        val uploads = ctx.uploadedFiles(files)
        if (uploads.isEmpty() && link == null && form("caption") == null)
            throw ApiError(400, "Please add a photo, a video, a link or some text.", "EMPTY_POST")
        val friends = Friends.of(me.id)
        val tags = form("tags")?.split(',')?.filter { it in friends }.orEmpty()
        val p = Post(Store.newId(), me, form("caption")?.take(2200), form("location")?.take(80), form("music")?.take(100),
            form("feeling")?.take(60), link, CopyOnWriteArrayList(tags))
        p.kind = kind
        val noBlur = form("noBlur") == "true" && form("noBlurConsent") == "true"
        for (f in uploads) {
            val bytes = f.contentAndClose { it.readBytes() }
            val image = if (files == "photos") runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()
                ?: throw ApiError(400, "This photo cannot be read.", "BAD_PHOTO") else null
            p.media += PostMedia(Store.newId(), Media.save(bytes, f.contentType() ?: "application/octet-stream"),
                if (image == null) "VIDEO" else "IMAGE", image?.width, image?.height, noBlur)
        }
        when {
            p.media.isEmpty() -> { p.status = "PUBLISHED"; p.publishedAt = Store.now() }
            // Nothing here can find faces: what the phone did not pixelate goes to the team first.
            !noBlur && form("deviceBlurred") != "true" -> { p.status = "IN_REVIEW"; p.faceNote = "faces were not pixelated on the phone" }
        }
        posts[p.id] = p
        if (p.status == "IN_REVIEW") review(p)
        return p
    }

    /** Hands [p] to staff's queues: its photos for a face check (shown to its author and staff alone until then), the post for approval (which publishes it). */
    private fun review(p: Post) {
        val photos = p.media.filter { it.kind == "IMAGE" }
        Moderation.submit(p.author, p.caption, photos.map { Media.take(it.url)!! }, p.id, photos.map { it.url.substringAfterLast('/') })
    }

    fun created(p: Post) = buildJsonObject {
        put("postId", p.id)
        put("status", p.status)
        put("message", when (p.status) {
            "PUBLISHED" -> "Posted"
            "IN_REVIEW" -> "Sent – it goes live after a quick check."
            else -> "Check it and publish"
        })
    }

    /** The [x, y, w, h] boxes of a hide-areas request's "boxes" ({x, y, w, h} objects). */
    fun boxes(b: JsonObject): List<FloatArray> = (b["boxes"] as? JsonArray).orEmpty().map { e ->
        FloatArray(4) { i -> ((e as? JsonObject)?.get(listOf("x", "y", "w", "h")[i]) as? JsonPrimitive)?.floatOrNull ?: 0f }
    }

    /** Pixelates each [x, y, w, h] box (fractions of the picture) of a JPEG or PNG, six blocks across. */
    fun pixelate(bytes: ByteArray, boxes: List<FloatArray>): ByteArray {
        val img = ImageIO.read(ByteArrayInputStream(bytes)) ?: throw ApiError(400, "This photo cannot be read.", "BAD_PHOTO")
        for (b in boxes) {
            val x0 = (b[0] * img.width).toInt().coerceIn(0, img.width); val y0 = (b[1] * img.height).toInt().coerceIn(0, img.height)
            val x1 = ((b[0] + b[2]) * img.width).toInt().coerceIn(x0, img.width); val y1 = ((b[1] + b[3]) * img.height).toInt().coerceIn(y0, img.height)
            val block = maxOf(1, (x1 - x0) / 6)
            for (by in y0 until y1 step block) for (bx in x0 until x1 step block) {
                val xe = minOf(bx + block, x1); val ye = minOf(by + block, y1)
                var r = 0L; var g = 0L; var bl = 0L
                for (y in by until ye) for (x in bx until xe) { val c = img.getRGB(x, y); r += (c shr 16) and 255; g += (c shr 8) and 255; bl += c and 255 }
                val n = (xe - bx) * (ye - by)
                val avg = (0xFF shl 24) or ((r / n).toInt() shl 16) or ((g / n).toInt() shl 8) or (bl / n).toInt()
                for (y in by until ye) for (x in bx until xe) img.setRGB(x, y, avg)
            }
        }
        val rgb = java.awt.image.BufferedImage(img.width, img.height, java.awt.image.BufferedImage.TYPE_INT_RGB)
        rgb.graphics.drawImage(img, 0, 0, null)
        return ByteArrayOutputStream().also { ImageIO.write(rgb, "jpg", it) }.toByteArray()
    }

    fun routes(app: Javalin) = app.apply {
        // Newest first, from the signed-in profile and its friends; nextCursor pages on to older ones.
        get("/api/feed") { ctx ->
            val me = Friends.myProfile(ctx.user()).id
            val friends = Friends.of(me).toSet()
            val cursor = ctx.queryParam("cursor")
            val older = posts.values.filter { it.kind == "POST" && it.status == "PUBLISHED" && (it.author.id == me || it.author.id in friends) && (cursor == null || it.publishedAt!! < cursor) }
                .sortedByDescending { it.publishedAt }
            val page = older.take(PAGE)
            ctx.reply(buildJsonObject {
                put("items", buildJsonArray { page.forEach { add(item(it, me)) } })
                put("nextCursor", if (older.size > PAGE) page.last().publishedAt else null)
            })
        }
        get("/api/posts/mine") { ctx ->
            val me = Friends.myProfile(ctx.user()).id
            ctx.reply(buildJsonArray { posts.values.filter { it.author.id == me }.sortedByDescending { it.createdAt }.forEach { add(item(it, me)) } })
        }
        post("/api/posts") { ctx -> ctx.reply(created(create(ctx, "photos"))) }
        post("/api/posts/video") { ctx -> ctx.reply(created(create(ctx, "video"))) }
        get("/api/posts/{id}") { ctx -> ctx.reply(item(of(ctx), Friends.myProfile(ctx.user()).id)) }
        // A post that waits for review leaves staff's queues with it.
        delete("/api/posts/{id}") { ctx ->
            val id = mine(ctx).id
            posts.remove(id); Moderation.posts.remove(id); Moderation.photos.values.removeIf { it.postId == id }
            ctx.reply(buildJsonObject { put("ok", true) })
        }
        post("/api/posts/{id}/publish") { ctx ->
            val p = mine(ctx)
            if (p.status != "READY") throw ApiError(409, "This post can't be published now.", "NOT_READY")
            p.status = "PUBLISHED"; p.publishedAt = Store.now()
            ctx.reply(buildJsonObject { put("postId", p.id); put("status", p.status); put("message", "Published") })
        }
        // Faces shown by the author's choice get blurred by the team before the post shows again.
        post("/api/posts/{id}/blur-faces") { ctx ->
            val p = mine(ctx)
            p.media.forEach { it.noBlur = false }
            p.status = "IN_REVIEW"; p.faceNote = "you asked to blur the faces"
            review(p)
            ctx.reply(buildJsonObject { put("ok", true) })
        }
        post("/api/posts/{id}/untag-me") { ctx ->
            of(ctx).tags.remove(Friends.myProfile(ctx.user()).id)
            ctx.reply(buildJsonObject { put("ok", true) })
        }
        post("/api/posts/{id}/hide-areas") { ctx ->
            val p = mine(ctx)
            val b = ctx.jsonBody()
            val m = p.media.firstOrNull { it.id == b.text("mediaId", "the photo") && it.kind == "IMAGE" }
                ?: throw ApiError(404, "This photo is no longer there.", "NOT_FOUND")
            // A photo that waits for staff's face check changes there, shown to its author and staff alone until they checked it.
            val check = Moderation.waiting(m.url)
            if (check != null) check.replace(pixelate(check.original, boxes(b)))
            else m.url = Media.save(pixelate(Media.bytes(m.url)!!, boxes(b)), "image/jpeg")
            ctx.reply(item(p, p.author.id))
        }
        post("/api/posts/{id}/like") { ctx ->
            val p = of(ctx)
            val me = Friends.myProfile(ctx.user()).id
            val r = ctx.jsonBody().text("reaction", "a reaction").takeIf { it in reactionKeys } ?: throw ApiError(400, "Unknown reaction.", "BAD_REACTION")
            if (p.reactions.put(me, r) == null && me != p.author.id) Notifications.add(p.author.members, "POST_REACTION", Profiles.byId[me], "POST", p.id)
            ctx.reply(liked(p, me))
        }
        delete("/api/posts/{id}/like") { ctx ->
            val p = of(ctx)
            val me = Friends.myProfile(ctx.user()).id
            p.reactions.remove(me)
            ctx.reply(liked(p, me))
        }
        get("/api/posts/{id}/reactions") { ctx ->
            ctx.reply(buildJsonArray {
                of(ctx).reactions.forEach { (who, r) -> Profiles.byId[who]?.let { add(buildJsonObject { put("reaction", r); put("profile", Profiles.mini(it)) }) } }
            })
        }
        get("/api/posts/{id}/comments") { ctx ->
            val me = Friends.myProfile(ctx.user()).id
            ctx.reply(buildJsonArray {
                for (c in of(ctx).comments) add(buildJsonObject {
                    put("id", c.id); put("body", c.body); put("createdAt", c.createdAt); put("profileId", c.author.id)
                    put("handle", c.author.handle); put("kind", c.author.kind); put("avatarUrl", c.author.avatarUrl); put("mine", c.author.id == me)
                })
            })
        }
        post("/api/posts/{id}/comments") { ctx ->
            val p = of(ctx)
            val c = Comment(Store.newId(), ctx.jsonBody().text("text", "a comment").take(1000), Friends.myProfile(ctx.user())).also(p.comments::add)
            if (c.author.id != p.author.id) Notifications.add(p.author.members, "POST_COMMENT", c.author, "POST", p.id)
            ctx.reply(buildJsonObject { put("ok", true) })
        }
        // The post lands in the chat as a message of kind POST whose meta points at it.
        post("/api/chat/conversations/{id}/share-post") { ctx ->
            val user = ctx.user()
            val c = Chats.of(user, ctx.pathParam("id"))
            if (!Friends.areFriends(c.a, c.b)) throw ApiError(403, "You can chat with friends only.", "NOT_FRIENDS")
            val p = of(ctx, ctx.jsonBody().text("postId", "the post"))
            val meta = buildJsonObject {
                put("postId", p.id); put("handle", p.author.handle); put("caption", p.caption)
                put("thumbUrl", p.media.firstOrNull { it.kind == "IMAGE" }?.url)
            }
            ctx.reply(Chats.message(Chats.post(c, user, "POST", p.caption, meta), user))
        }
    }

    private fun liked(p: Post, me: String) = buildJsonObject {
        put("liked", p.reactions.containsKey(me)); put("likes", p.reactions.size); put("myReaction", p.reactions[me])
    }
}
