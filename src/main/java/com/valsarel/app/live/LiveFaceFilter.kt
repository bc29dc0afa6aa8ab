package com.valsarel.app.live

import android.graphics.Rect
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.CapturerObserver
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame

/**
 * LiveFaceFilter — ML Kit ищет лица, и пиксель-эффект пишется прямо в кадр, который уходит дальше в [next].
 *
 * Между результатами ML Kit области держит [FaceTracker]: ведёт скорость и
 * экстраполирует (с запасом от последней точки). Если свежего результата нет
 * дольше STALE_MS — пикселизуется весь кадр.
 *
 * Обработка асинхронная: детектор работает в своём потоке, результат применяется
 * к следующим кадрам. Пока детектор занят (busy), новый кадр в него не отдаётся.
 */
class LiveFaceFilter(
    private val next: CapturerObserver,
    /** Уровень пикселизации — читается на каждом кадре. */
    private val level: () -> String,
    /** Интенсивность затемнения лица — читается на каждом кадре. */
    private val dark: () -> Float = { 0.4f },
    /** (пикселизуем весь кадр, лиц в кадре) — вызывается при смене статуса. */
    private val onStatus: (Boolean, Int) -> Unit = { _, _ -> },
) : CapturerObserver {

    /** Выключен — кадр проходит нетронутым, тем же объектом. */
    @Volatile
    var enabled: Boolean = true
        set(v) {
            // При включении не тащим покрытие из прошлой сессии.
            if (v && !field) { faces = emptyList(); tracker.clear(); lastResultAt = 0 }
            // State is reset only on an off-to-on change.
            field = v
        }

    private val detector = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setMinFaceSize(0.06f) // малые лица — в пикселизацию тоже
            .enableTracking()
            .build(),
    )
    private val worker = Executors.newSingleThreadExecutor()
    private val busy = AtomicBoolean(false)

    @Volatile private var faces: List<PxRect> = emptyList()
    private val tracker = FaceTracker(snug = true)

    @Volatile private var closed = false

    /** Момент последнего результата ML Kit (или 0). */
    @Volatile private var lastResultAt = 0L

    /** Последний статус — коллбэк вызывается только при его смене. */
    private var lastStatus: Pair<Boolean, Int>? = null

    override fun onCapturerStarted(success: Boolean) = next.onCapturerStarted(success)
    override fun onCapturerStopped() = next.onCapturerStopped()

    override fun onFrameCaptured(frame: VideoFrame) {
        if (closed) return // после close кадры не обрабатываются
        // While disabled, status is reported as (false, 0).
        if (!enabled) { next.onFrameCaptured(frame); report(false, 0); return }
        // If conversion returns null, the frame is dropped and `next` receives nothing.
        val src = frame.buffer.toI420() ?: return

        // Пиксели копируются в свой буфер: эффект пишется в него, исходный буфер сразу освобождается.
        val w = src.width; val h = src.height
        val buf = JavaI420Buffer.allocate(w, h)
        // Chroma is half size, rounded up: a width of 641 gives 321.
        val cw = (w + 1) / 2; val ch = (h + 1) / 2
        try {
            copyPlane(src.dataY, src.strideY, buf.dataY, buf.strideY, w, h)
            copyPlane(src.dataU, src.strideU, buf.dataU, buf.strideU, cw, ch)
            copyPlane(src.dataV, src.strideV, buf.dataV, buf.strideV, cw, ch)
        } finally {
            src.release() // исходник больше не нужен
        }

        // Only one frame at a time goes to the detector; the others use the existing tracks.
        if (busy.compareAndSet(false, true)) {
            // The NV21 copy is taken before the pixelation below writes into `buf`, so the
            // detector sees the unaltered image.
            val nv21 = toNv21(buf, w, h)
            val rotation = frame.rotation
            // Tracks are stamped with the submission time, not the time the result arrives.
            val pts = System.currentTimeMillis() // epoch мс — та же шкала, что и в tracker.cover
            worker.execute {
                try {
                    detector.process(InputImage.fromByteArray(nv21, w, h, rotation, InputImage.IMAGE_FORMAT_NV21))
                        .addOnSuccessListener(worker) { found ->
                            faces = found.map { toBuffer(it.boundingBox, rotation, w, h) }
                            tracker.update(faces, pts)
                            // Failures don't refresh this, so repeated failures fall back to the
                            // whole frame after STALE_MS.
                            lastResultAt = System.currentTimeMillis()
                            busy.set(false)
                        }
                        .addOnFailureListener(worker) { busy.set(false) }
                } catch (e: Exception) {
                    busy.set(false) // синхронный отказ process — иначе busy зависает навсегда
                }
            }
        }

        // Результат свежий (моложе STALE_MS) — пикселизуем области треков; иначе — весь кадр.
        val fresh = System.currentTimeMillis() - lastResultAt < STALE_MS
        val protect = if (fresh) tracker.cover(System.currentTimeMillis(), w, h) else emptyList()
        if (fresh) FacePixelator.pixelateFaces(
            buf.dataY, buf.strideY, buf.dataU, buf.strideU, buf.dataV, buf.strideV,
            w, h, protect, level(), dark(),
        ) else FacePixelator.pixelateAll(
            buf.dataY, buf.strideY, buf.dataU, buf.strideU, buf.dataV, buf.strideV, w, h,
        )
        // The first argument is true when the whole frame is pixelated.
        report(!fresh, faces.size)

        val out = VideoFrame(buf, frame.rotation, frame.timestampNs)
        next.onFrameCaptured(out)
        // Releases the reference held here; the receiver must retain the frame to keep it.
        out.release()
    }

    private fun report(protecting: Boolean, faces: Int) {
        val s = protecting to faces
        if (s != lastStatus) { lastStatus = s; onStatus(protecting, faces) }
    }

    /** Bbox ML Kit (в повёрнутом кадре) → прямоугольник в координатах буфера, область — [FacePixelator.liveFaceArea]. */
    private fun toBuffer(r: Rect, rotation: Int, w: Int, h: Int): PxRect {
        // For 90/270 rotation, ML Kit coordinates are in the upright frame, so 640x480 becomes
        // 480x640.
        val (ax0, ay0, ax1, ay1) =
            FacePixelator.liveFaceArea(r.left, r.top, r.right, r.bottom, if (rotation % 180 != 0) h else w, if (rotation % 180 != 0) w else h)
        return FacePixelator.uprightToBuffer(ax0, ay0, ax1, ay1, rotation, w, h)
    }

    fun close() {
        closed = true // дальнейшие кадры в onFrameCaptured отсекаются
        // Queued detection tasks run before the detector is closed.
        worker.execute { detector.close() }
        worker.shutdown()
    }

    companion object {
        /** Без свежего результата дольше этого — покрываем весь кадр. */
        const val STALE_MS = 450L

        private fun copyPlane(src: ByteBuffer, srcStride: Int, dst: ByteBuffer, dstStride: Int, w: Int, h: Int) {
            for (row in 0 until h) {
                // Duplicates leave the shared buffers' positions untouched. Each row copies only
                // `w` bytes, skipping stride padding.
                val s = src.duplicate()
                val start = row * srcStride
                s.position(start)
                s.limit(start + w)
                val d = dst.duplicate()
                d.position(row * dstStride)
                d.put(s)
            }
        }

        /** I420 → NV21 (плоскость Y, затем чередование V/U). */
        private fun toNv21(b: JavaI420Buffer, w: Int, h: Int): ByteArray {
            val cw = (w + 1) / 2
            val ch = (h + 1) / 2
            // For 640x480: 307200 luma bytes plus 320*240*2 = 153600 chroma bytes.
            val out = ByteArray(w * h + cw * ch * 2)
            var p = 0
            for (y in 0 until h) {
                val row = b.strideY * y
                for (x in 0 until w) {
                    out[p++] = b.dataY.get(row + x)
                }
            }
            for (y in 0 until ch) {
                val rowU = b.strideU * y
                val rowV = b.strideV * y
                for (x in 0 until cw) {
                    // NV21 puts V before U in each pair.
                    out[p++] = b.dataV.get(rowV + x)
                    out[p++] = b.dataU.get(rowU + x)
                }
            }
            return out
        }
    }
}
