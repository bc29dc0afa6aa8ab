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
    fun save(file: UploadedFile): String {
        val id = Store.newId()
        items[id] = Item(file.contentAndClose { it.readBytes() }, file.contentType() ?: "application/octet-stream")
        return "/api/media/$id"
    }

    /** Serves [bytes] at /api/media/[id] (a photo once staff checked its faces). */
    fun put(id: String, bytes: ByteArray, type: String) { items[id] = Item(bytes, type) }

    fun routes(app: Javalin) = app.apply {
        get("/api/media/{id}") { ctx ->
            val item = items[ctx.pathParam("id")] ?: throw ApiError(404, "Not found", "NOT_FOUND")
            ctx.contentType(item.type).result(item.bytes)
        }
    }
}
