// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import io.javalin.Javalin
import io.javalin.http.UploadedFile
import java.util.concurrent.ConcurrentHashMap

/** Uploaded files, in memory, served at /api/media/{id} without auth (ids are random). */
object Media {
    private class Item(val bytes: ByteArray, val type: String)

    private val items = ConcurrentHashMap<String, Item>()

    /** Keeps an uploaded part; the path returned is what replies carry (the app's mediaUrl puts the host before it). */
    fun save(file: UploadedFile): String =
        save(file.contentAndClose { it.readBytes() }, file.contentType() ?: "application/octet-stream")

    fun save(bytes: ByteArray, type: String): String {
        val id = Store.newId()
        items[id] = Item(bytes, type)
        return "/api/media/$id"
    }

    /** The bytes kept under a path that [save] returned. */
    fun bytes(path: String): ByteArray? = items[path.substringAfterLast('/')]?.bytes

    fun routes(app: Javalin) = app.apply {
        get("/api/media/{id}") { ctx ->
            val item = items[ctx.pathParam("id")] ?: throw ApiError(404, "Not found", "NOT_FOUND")
            ctx.contentType(item.type).result(item.bytes)
        }
    }
}
