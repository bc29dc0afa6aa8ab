// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import io.javalin.Javalin
import io.javalin.http.UploadedFile
import java.util.concurrent.ConcurrentHashMap
import nu.pattern.OpenCV
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.core.MatOfRect
import org.opencv.core.Size
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import org.opencv.objdetect.CascadeClassifier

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

    /** Stops serving what [save] kept under [path] and hands back its bytes. */
    fun take(path: String): ByteArray? = items.remove(path.substringAfterLast('/'))?.bytes
    private val faces by lazy {
        OpenCV.loadLocally()
        CascadeClassifier("/usr/share/opencv4/haarcascades/haarcascade_frontalface_alt2.xml")
    }

    /**
     * Pixelates every face found in a photo: the new JPEG and how many faces it hid (the photo as it
     * came when none). 400 when the bytes are no image.
     */
    @Synchronized fun hideFaces(photo: ByteArray): Pair<ByteArray, Int> {
        val detector = faces
        val image = Imgcodecs.imdecode(MatOfByte(*photo), Imgcodecs.IMREAD_COLOR)
        if (image.empty()) throw ApiError(400, "This photo could not be read. Please pick another one.", "BAD_IMAGE")
        val gray = Mat()
        Imgproc.cvtColor(image, gray, Imgproc.COLOR_BGR2GRAY)
        Imgproc.equalizeHist(gray, gray)
        val found = MatOfRect()
        detector.detectMultiScale(gray, found, 1.1, 4, 0, Size(24.0, 24.0), Size())
        val boxes = found.toArray()
        if (boxes.isEmpty()) return photo to 0
        for (box in boxes) {
            // Six blocks across the face: shrink it, then blow it back up without smoothing.
            val face = image.submat(box)
            val blocks = Mat()
            Imgproc.resize(face, blocks, Size(6.0, maxOf(1.0, 6.0 * box.height / box.width)), 0.0, 0.0, Imgproc.INTER_AREA)
            Imgproc.resize(blocks, face, face.size(), 0.0, 0.0, Imgproc.INTER_NEAREST)
        }
        val out = MatOfByte()
        Imgcodecs.imencode(".jpg", image, out)
        return out.toArray() to boxes.size
    }

    /** Serves [bytes] at /api/media/[id] (a photo once staff checked its faces). */
    fun put(id: String, bytes: ByteArray, type: String) { items[id] = Item(bytes, type) }

    fun routes(app: Javalin) = app.apply {
        // A photo that waits for staff's face check is served by its random id too, as staff's original is (the app's
        // image loader sends no token), while only its author's post, which nobody else sees before it is out, and staff's queue carry the id.
        get("/api/media/{id}") { ctx ->
            val item = items[ctx.pathParam("id")] ?: Moderation.waiting(ctx.pathParam("id"))?.takeIf { Posts.posts[it.postId]?.status != "PUBLISHED" }
                ?.let { Item(it.original, "application/octet-stream") }
                ?: throw ApiError(404, "Not found", "NOT_FOUND")
            ctx.contentType(item.type).result(item.bytes)
        }
    }
}
