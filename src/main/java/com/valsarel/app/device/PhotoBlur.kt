/*
 * Decodes a photo from a content Uri upright with its longest side capped, finds faces with ML Kit
 * in several passes, merges overlapping boxes, and paints an averaged-colour mosaic over each face
 * before re-encoding as JPEG at quality 90. hideAreas reuses the same mosaic on rectangles given
 * as fractions of an existing JPEG. One lazily built accurate detector is shared by every call.
 * Both public entry points switch to Dispatchers.Default, and findFaces blocks on the detector
 * task, so it needs a background thread.
 */
package com.valsarel.app.device

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.valsarel.app.live.FacePixelator
import com.valsarel.app.live.PxRect
import java.io.ByteArrayOutputStream
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PhotoBlur {
    /** Результат блюра: готовый JPEG и число найденных лиц. */
    class Result(val jpeg: ByteArray, val faces: Int)

    /**
     * Longest side allowed after decoding; for example, a 4000x3000 photo is scaled to 3000x2250
     * on API 28 and up.
     */
    private const val MAX_SIDE = 3000
    private val accurate by lazy {
        FaceDetection.getClient(
            FaceDetectorOptions.Builder().setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                .setMinFaceSize(0.04f)   // мелкие лица тоже ловим
                .build()
        )
    }

    /**
     * Находит лица на фото, закрывает каждое овальной мозаикой с затемнением [dark] и сохраняет как JPEG.
     * При любой ошибке (или если фото не декодировалось) возвращает null.
     */
    suspend fun blur(ctx: Context, uri: Uri, level: String, dark: Float = 0.4f): Result? =
        withContext(Dispatchers.Default) {
            // Any exception, from decoding, detection or compression, becomes a null result.
            runCatching {
                val src = decodeUpright(ctx, uri) ?: return@runCatching null
                val faces = findFaces(src)
                // Pixels are copied once into a row-major ARGB array with stride width, so every
                // face is mosaicked in place before a single bitmap is rebuilt.
                val px = IntArray(src.width * src.height)
                src.getPixels(px, 0, src.width, 0, 0, src.width, src.height)
                val across = FacePixelator.blocksAcross(level)
                for (f in faces) {
                    // The returned array is read as left, top, right, bottom of the area to cover.
                    val a = FacePixelator.faceArea(f.left, f.top, f.right, f.bottom, src.width, src.height)
                    mosaicOvalArgb(px, src.width, src.height, PxRect(a[0], a[1], a[2], a[3]), across, dark = dark)
                }
                val out = Bitmap.createBitmap(px, src.width, src.height, Bitmap.Config.ARGB_8888)
                val res = ByteArrayOutputStream().use {
                    out.compress(Bitmap.CompressFormat.JPEG, 90, it)
                    it.toByteArray()
                }
                src.recycle(); out.recycle()
                Result(res, faces.size)
            }.getOrNull()
        }

    /**
     * Маскирование зон: каждая область из списка пикселится мозаикой (без затемнения).
     * Бокс = [x, y, w, h], нормализовано 0..1 в координатах картинки.
     */
    suspend fun hideAreas(jpeg: ByteArray, boxes: List<FloatArray>): ByteArray =
        withContext(Dispatchers.Default) {
            // Boxes are x, y, w, h fractions; for example, [0.1, 0.2, 0.3, 0.4] on a 1000x500
            // image becomes PxRect(100, 100, 400, 300).
            val src = android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
            val px = IntArray(src.width * src.height)
            src.getPixels(px, 0, src.width, 0, 0, src.width, src.height)
            for (b in boxes) {
                val r = PxRect(
                    (b[0] * src.width).toInt(), (b[1] * src.height).toInt(),
                    ((b[0] + b[2]) * src.width).toInt(), ((b[1] + b[3]) * src.height).toInt()
                )
                // Fixed six blocks across, the whole rectangle and no darkening, unlike the oval
                // face mosaic.
                mosaicOvalArgb(px, src.width, src.height, r, 6, oval = false, dark = 0f)
            }
            val out = android.graphics.Bitmap.createBitmap(px, src.width, src.height, android.graphics.Bitmap.Config.ARGB_8888)
            val res = java.io.ByteArrayOutputStream().also { out.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            src.recycle(); out.recycle()
            res
        }

    @Throws(java.io.IOException::class)
    private fun decodeUpright(ctx: Context, uri: Uri): android.graphics.Bitmap? {
        // ImageDecoder applies EXIF orientation itself; the software allocator keeps pixels
        // readable, and the scaled target keeps the aspect ratio.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            val src = android.graphics.ImageDecoder.createSource(ctx.contentResolver, uri)
            return android.graphics.ImageDecoder.decodeBitmap(src) { dec, info, _ ->
                dec.allocator = android.graphics.ImageDecoder.ALLOCATOR_SOFTWARE
                val m = max(info.size.width, info.size.height)
                if (m > MAX_SIDE) dec.setTargetSize(info.size.width * MAX_SIDE / m, info.size.height * MAX_SIDE / m)
            }.copy(android.graphics.Bitmap.Config.ARGB_8888, false)
        }
        // A bounds-only pass reads the size without allocating pixels.
        val bopt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bopt) }
        var sz = 1; val m = max(bopt.outWidth, bopt.outHeight)
        // The sample size doubles until the longest side fits; for example, 7000 gives 3500 at 2,
        // still too big, so the size ends at 4 (1750).
        while (m / sz > MAX_SIDE) sz *= 2
        val b = ctx.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sz })
        } ?: return null
        // A third stream reads EXIF, since BitmapFactory ignores orientation; only the three plain
        // rotations are handled, so mirrored values leave the bitmap as decoded.
        var deg = 0
        ctx.contentResolver.openInputStream(uri)?.use {
            when (ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> deg = 90
                ExifInterface.ORIENTATION_ROTATE_180 -> deg = 180
                ExifInterface.ORIENTATION_ROTATE_270 -> deg = 270
            }
        }
        if (deg == 0) return b
        val m2 = android.graphics.Matrix().apply { postRotate(deg.toFloat()) }
        return android.graphics.Bitmap.createBitmap(b, 0, 0, b.width, b.height, m2, true)
    }

    /**
     * Each detector run is awaited synchronously and may throw the declared exceptions; box
     * coordinates are collected in the passed bitmap's pixel space.
     */
    @Throws(InterruptedException::class, java.util.concurrent.ExecutionException::class)
    fun findFaces(bmp: android.graphics.Bitmap): List<PxRect> {
        val faces = mutableListOf<PxRect>()
        fun addFrom(src: android.graphics.Bitmap, ox: Int, oy: Int) {
            val list = com.google.android.gms.tasks.Tasks.await(
                accurate.process(InputImage.fromBitmap(src, 0))
            )
            // A face is kept if it has two or more landmarks, or one landmark while turned more
            // than 30 degrees sideways.
            list.filter { it.allLandmarks.size >= 2 || (it.allLandmarks.isNotEmpty() && abs(it.headEulerAngleY) > 30f) }
                .forEach { face ->
                    faces.add(PxRect(
                        face.boundingBox.left + ox, face.boundingBox.top + oy,
                        face.boundingBox.right + ox, face.boundingBox.bottom + oy
                    ))
                }
        }
        addFrom(bmp, 0, 0)
        // Extra passes on copies rotated by 30 and -30 degrees catch tilted heads; a rotated copy
        // is larger, since it is filtered onto the rotated bounds.
        for (deg in listOf(30f, -30f)) {
            val m = android.graphics.Matrix().apply { postRotate(deg) }
            val rot = android.graphics.Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
            val before = faces.size
            addFrom(rot, 0, 0)
            if (faces.size > before) {
                // Inverse mapping moves a point to the rotated copy's centre, rotates it back and
                // moves it to the original centre; the four corners are mapped and their
                // axis-aligned hull is kept, so these boxes come out larger than the face.
                val inv = android.graphics.Matrix().apply {
                    postTranslate(-rot.width / 2f, -rot.height / 2f)
                    postRotate(-deg)
                    postTranslate(bmp.width / 2f, bmp.height / 2f)
                }
                for (i in before until faces.size) {
                    val r = faces[i]
                    val pts = floatArrayOf(
                        r.left.toFloat(), r.top.toFloat(), r.right.toFloat(), r.top.toFloat(),
                        r.left.toFloat(), r.bottom.toFloat(), r.right.toFloat(), r.bottom.toFloat()
                    )
                    inv.mapPoints(pts)
                    val xs = listOf(pts[0], pts[2], pts[4], pts[6])
                    val ys = listOf(pts[1], pts[3], pts[5], pts[7])
                    faces[i] = PxRect(xs.min().roundToInt(), ys.min().roundToInt(), xs.max().roundToInt(), ys.max().roundToInt())
                }
            }
            if (rot !== bmp) rot.recycle()
        }
        // Large images get four tiles, each 60% per side and anchored at one corner, so they
        // overlap across the middle; for example, 2000x1500 gives 1200x900 tiles at offsets (0,0),
        // (800,0), (0,600) and (800,600).
        if (max(bmp.width, bmp.height) > 1200) {
            val tileW = (bmp.width * 0.6).roundToInt(); val tileH = (bmp.height * 0.6).roundToInt()
            for ((ox, oy) in listOf(0 to 0, (bmp.width - tileW) to 0, 0 to (bmp.height - tileH), (bmp.width - tileW) to (bmp.height - tileH))) {
                val tile = android.graphics.Bitmap.createBitmap(bmp, ox, oy, tileW, tileH)
                addFrom(tile, ox, oy)
                tile.recycle()
            }
        }
        // Clamping is needed because boxes mapped back from rotation can fall outside the image.
        val safe = faces.map { PxRect(max(0, it.left), max(0, it.top), minOf(bmp.width, it.right), minOf(bmp.height, it.bottom)) }
        return merge(safe)
    }

    /**
     * Boxes are visited largest first; each joins the first kept box it overlaps by more than 40%
     * of the smaller area and replaces it with their union, so duplicates from different passes
     * collapse into one box. A grown union is not compared again against the other kept boxes.
     */
    fun merge(boxes: List<PxRect>): List<PxRect> {
        val out = mutableListOf<PxRect>()
        for (b in boxes.sortedByDescending { it.width * it.height }) {
            val i = out.indexOfFirst { overlap(it, b) > 0.40f }
            if (i < 0) out.add(b) else
                out[i] = PxRect(min(out[i].left, b.left), min(out[i].top, b.top), max(out[i].right, b.right), max(out[i].bottom, b.bottom))
        }
        return out
    }
    private fun overlap(a: PxRect, b: PxRect): Float {
        val iw = min(a.right, b.right) - max(a.left, b.left); val ih = min(a.bottom, b.bottom) - max(a.top, b.top)
        if (iw <= 0 || ih <= 0) return 0f
        // Dividing by the smaller area means a small box lying inside a big one scores 1; for
        // example, a 20x20 box inside a 100x100 box gives 400/400. The floor of 1 avoids division
        // by zero.
        return (iw * ih).toFloat() / min(a.width * a.height, b.width * b.height).coerceAtLeast(1)
    }

    /**
     * Мозаика с затемнением. oval=true — только внутри вписанного в прямоугольник овала; иначе весь
     * прямоугольник. dark — доля затемнения (0 = цвета как есть, 1 = чёрный).
     */
    fun mosaicOvalArgb(px: IntArray, w: Int, h: Int, r: PxRect, across: Int, minBlock: Int = 8, oval: Boolean = true, dark: Float = 0f) {
        val x0 = max(0, r.left); val y0 = max(0, r.top)
        val x1 = minOf(w, r.right); val y1 = minOf(h, r.bottom)
        val fw = x1 - x0; val fh = y1 - y0
        if (fw < 2 || fh < 2) return
        // Columns are limited so that each block is at least minBlock pixels wide, with at least
        // 2. For example, fw=200, fh=300, across=12 gives 12 columns of 16.67 px and
        // round(300/16.67)=18 rows, so blocks stay near square.
        val bx = max(2, min(across, fw / minBlock))
        val bwF = fw.toFloat() / bx
        val by = max(2, (fh / bwF).roundToInt())
        val bhF = fh.toFloat() / by
        val cx0 = x0 + fw / 2f; val cy0 = y0 + fh / 2f
        val shade = 1f - dark
        for (yi in 0 until by) {
            val sy0 = y0 + (yi * bhF).toInt()
            // The last row and the last column extend to the edge, taking up the pixels lost to
            // truncation.
            val sy1 = if (yi == by - 1) y1 else y0 + ((yi + 1) * bhF).toInt()
            for (xi in 0 until bx) {
                val sx0 = x0 + (xi * bwF).toInt()
                val sx1 = if (xi == bx - 1) x1 else x0 + ((xi + 1) * bwF).toInt()
                var rSum = 0L; var gSum = 0L; var bSum = 0L; var n = 0
                for (yy in sy0 until sy1) for (xx in sx0 until sx1) {
                    // Alpha is ignored when averaging, and the painted colour is always opaque.
                    val p = px[yy * w + xx]; rSum += (p shr 16) and 0xFF; gSum += (p shr 8) and 0xFF; bSum += p and 0xFF; n++
                }
                if (n == 0) continue
                // The channel average uses integer division before it is scaled; dark=0.4 keeps
                // 60% of the averaged brightness.
                val cr = (rSum / n * shade).toInt(); val cg = (gSum / n * shade).toInt(); val cb = (bSum / n * shade).toInt()
                val solid = 0xFF000000.toInt() or (cr shl 16) or (cg shl 8) or cb
                for (yy in sy0 until sy1) {
                    if (!oval) {
                        for (xx in sx0 until sx1) px[yy * w + xx] = solid
                    } else {
                        // ny is the pixel centre's vertical offset from the centre, scaled to the
                        // half-height; the ellipse gives a half-width of sqrt(1-ny²)·fw/2, and
                        // only pixels inside both that span and this block are painted.
                        val ny = (yy + 0.5f - cy0) / (fh / 2f); val t = 1f - ny * ny
                        if (t <= 0f) continue
                        val half = (sqrt(t) * (fw / 2f))
                        val l = max(sx0, ceil(cx0 - half).toInt()); val rr = minOf(sx1, floor(cx0 + half).toInt())
                        for (xx in l until rr) px[yy * w + xx] = solid
                    }
                }
            }
        }
    }
}
