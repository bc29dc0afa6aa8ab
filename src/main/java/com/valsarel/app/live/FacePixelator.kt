package com.valsarel.app.live

import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * Pixelates detected face areas in the Y/U/V planes of a frame with a
 * block-averaged mosaic, optionally darkened.
 */
object FacePixelator {

    // Expansion of a detected face box, as fractions of its width (sides) and height (top/bottom).
    const val SIDE = 0.1f
    const val TOP = 0.22f
    const val BOTTOM = 0.06f

    // Face box on a LIVE feed: a close crop. Negative values shrink the box
    // instead of expanding it (e.g. negative SIDE = narrower than the detected width).
    const val LIVE_SIDE = -0.05f
    const val LIVE_TOP = 0.12f
    const val LIVE_BOTTOM = -0.02f

    fun faceArea(l: Int, t: Int, r: Int, b: Int, uprightW: Int, uprightH: Int): IntArray {
        val dSide = ((r - l) * SIDE).roundToInt()
        val l2 = max(0, l - dSide)
        val t2 = max(0, t - ((b - t) * TOP).roundToInt())
        val r2 = min(uprightW, r + dSide)
        val b2 = min(uprightH, b + ((b - t) * BOTTOM).roundToInt())
        return intArrayOf(l2, t2, r2, b2)
    }

    /** LIVE-feed face area (see LIVE_SIDE/TOP/BOTTOM). */
    fun liveFaceArea(l: Int, t: Int, r: Int, b: Int, uprightW: Int, uprightH: Int): IntArray {
        val dSide = ((r - l) * LIVE_SIDE).roundToInt()
        val l2 = max(0, l - dSide)
        val t2 = max(0, t - ((b - t) * LIVE_TOP).roundToInt())
        val r2 = min(uprightW, r + dSide)
        val b2 = min(uprightH, b + ((b - t) * LIVE_BOTTOM).roundToInt())
        return intArrayOf(l2, t2, r2, b2)
    }

    private const val MIN_BLOCK = 8

    /** Blocks-across for the chosen level — STRONG fewer+bigger, other levels more+finer. */
    fun blocksAcross(level: String): Int = when (level) {
        "STRONG" -> 3
        "MEDIUM" -> 5
        else -> 7
    }

    /** Expand a detected box so the mosaic fully covers the face with margin. */
    fun expand(r: PxRect, w: Int, h: Int, factor: Float = 0.2f): PxRect {
        val px = (r.width * factor).roundToInt()
        val py = (r.height * factor).roundToInt()
        return PxRect(max(0, r.left - px), max(0, r.top - py), min(w, r.right + px), min(h, r.bottom + py))
    }

    /** Map a point from the upright frame back to the raw buffer for [rotation]. */
    private fun uprightToBufferMap(rotation: Int, bufH: Int, bufW: Int, x: Int, y: Int): Pair<Int, Int> {
        val rot = ((rotation % 360) + 360) % 360
        return when (rot) {
            90 -> y to (bufH - x)
            270 -> (bufW - y) to x
            180 -> (bufW - x) to (bufH - y)
            else -> x to y
        }
    }

    /** Transform an upright box back onto the raw buffer's axes. */
    fun uprightToBuffer(l: Int, t: Int, r: Int, b: Int, rotation: Int, bufW: Int, bufH: Int): PxRect {
        val (x1, y1) = uprightToBufferMap(rotation, bufH, bufW, l, t)
        val (x2, y2) = uprightToBufferMap(rotation, bufH, bufW, r, b)
        return PxRect(
            minOf(x1, x2).coerceIn(0, bufW), minOf(y1, y2).coerceIn(0, bufH),
            maxOf(x1, x2).coerceIn(0, bufW), maxOf(y1, y2).coerceIn(0, bufH),
        )
    }

    /** Replace a rectangle on one plane with block-averaged mosaic (square). */
    fun mosaicPlane(buf: ByteBuffer, stride: Int, planeW: Int, planeH: Int, rect: PxRect, block: Int) {
        val x0 = rect.left.coerceIn(0, planeW)
        val y0 = rect.top.coerceIn(0, planeH)
        val x1 = rect.right.coerceIn(0, planeW)
        val y1 = rect.bottom.coerceIn(0, planeH)
        val b = max(1, block)
        var y = y0
        while (y < y1) {
            val yEnd = min(y1, y + b)
            var x = x0
            while (x < x1) {
                val xEnd = min(x1, x + b)
                var sum = 0L
                for (yy in y until yEnd) {
                    val row = yy * stride
                    for (xx in x until xEnd) {
                        sum += buf.get(row + xx).toInt() and 0xFF
                    }
                }
                val v = (sum / ((yEnd - y) * (xEnd - x))).toInt().toByte()
                for (yy in y until yEnd) {
                    val row = yy * stride
                    for (xx in x until xEnd) {
                        buf.put(row + xx, v)
                    }
                }
                x = xEnd
            }
            y = yEnd
        }
    }

    /** Pixels falling OUTSIDE the ellipse inscribed in [rect] are left untouched, so the
     *  mosaic hugs the face's contour instead of a hard rectangle. [dark] (0..1) darkens
     *  each block so the averaged face can't be read back. [chroma] scales U/V toward
     *  neutral (128) instead of toward zero, so a darkened region doesn't turn green. */
    fun mosaicPlaneOval(
        buf: ByteBuffer,
        stride: Int,
        planeW: Int,
        planeH: Int,
        rect: PxRect,
        block: Int,
        dark: Float = 0f,
        chroma: Boolean = false,
    ) {
        val x0 = rect.left.coerceIn(0, planeW)
        val y0 = rect.top.coerceIn(0, planeH)
        val x1 = rect.right.coerceIn(0, planeW)
        val y1 = rect.bottom.coerceIn(0, planeH)
        if (x1 - x0 < 2 || y1 - y0 < 2) return
        val cx = (rect.left + rect.right) / 2f
        val cy = (rect.top + rect.bottom) / 2f
        val rx = max(1f, (rect.right - rect.left) / 2f)
        val ry = max(1f, (rect.bottom - rect.top) / 2f)
        val b = max(1, block)
        var y = y0
        while (y < y1) {
            val yEnd = min(y1, y + b)
            var x = x0
            while (x < x1) {
                val xEnd = min(x1, x + b)
                var sum = 0L
                var n = 0
                for (yy in y until yEnd) {
                    val row = yy * stride
                    for (xx in x until xEnd) {
                        if (inside(cx, rx, cy, ry, xx, yy)) {
                            sum += buf.get(row + xx).toInt() and 0xFF
                            n++
                        }
                    }
                }
                // Skip blocks entirely outside the ellipse — they stay the original feed.
                if (n > 0) {
                    val avg = (sum / n).toInt()
                    // Darken: chroma pulls toward 128 (neutral); luma pulls toward black.
                    val drawn = if (chroma) (128 + ((avg - 128) * (1f - dark)).toInt())
                    else (avg * (1f - dark)).toInt()
                    val v = drawn.coerceIn(0, 255).toByte()
                    for (yy in y until yEnd) {
                        val row = yy * stride
                        for (xx in x until xEnd) {
                            if (inside(cx, rx, cy, ry, xx, yy)) buf.put(row + xx, v)
                        }
                    }
                }
                x = xEnd
            }
            y = yEnd
        }
    }

    /** Is pixel (px,py) inside the ellipse inscribed in the rect centered (cx,cy), radii (rx,ry)? */
    private fun inside(cx: Float, rx: Float, cy: Float, ry: Float, px: Int, py: Int): Boolean {
        val dx = (px + 0.5f - cx) / rx
        val dy = (py + 0.5f - cy) / ry
        return dx * dx + dy * dy <= 1f
    }

    /**
     * Pixelate each face rect (in BUFFER coordinates) on Y + (half-resolution) UV.
     */
    fun pixelateFaces(
        y: ByteBuffer, strideY: Int,
        u: ByteBuffer, strideU: Int,
        v: ByteBuffer, strideV: Int,
        width: Int, height: Int, faces: List<PxRect>, level: String,
        dark: Float = 0f,
    ) {
        val perAxis = blocksAcross(level)
        for (f in faces) {
            if (f.width <= 1 || f.height <= 1) continue
            // Block size relative to the FACE so it scales with distance, with a
            // readability floor. STRONG → few big blocks (unreadable).
            val block = max(MIN_BLOCK, f.width / perAxis)
            mosaicPlaneOval(y, strideY, width, height, f, block, dark, chroma = false)
            // Half-res UV for the same area.
            val uv = PxRect(f.left / 2, f.top / 2, (f.right + 1) / 2, (f.bottom + 1) / 2)
            val halfW = (width + 1) / 2
            val halfH = (height + 1) / 2
            val b2 = max(1, block / 2)
            mosaicPlaneOval(u, strideU, halfW, halfH, uv, b2, dark, chroma = true)
            mosaicPlaneOval(v, strideV, halfW, halfH, uv, b2, dark, chroma = true)
        }
    }

    /**
     * Pixelate an entire frame.
     * Level-independent: heavy and uniform (block ~ 1/16 of width, minimum 24).
     */
    fun pixelateAll(
        y: ByteBuffer, strideY: Int,
        u: ByteBuffer, strideU: Int,
        v: ByteBuffer, strideV: Int,
        width: Int, height: Int,
    ) {
        val block = max(24, width / 16)
        mosaicPlane(y, strideY, width, height, PxRect(0, 0, width, height), block)
        val halfW = (width + 1) / 2; val halfH = (height + 1) / 2
        mosaicPlane(u, strideU, halfW, halfH, PxRect(0, 0, halfW, halfH), block / 2)
        mosaicPlane(v, strideV, halfW, halfH, PxRect(0, 0, halfW, halfH), block / 2)
    }
}
