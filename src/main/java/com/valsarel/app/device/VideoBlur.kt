package com.valsarel.app.device

import android.content.Context
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.valsarel.app.live.FacePixelator
import com.valsarel.app.live.FaceTracker
import com.valsarel.app.live.PxRect
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Pixelates the faces of a video on the phone: decodes it frame by frame, finds the faces (every
 * few frames, with [FaceTracker] carrying them in between), covers each with the darkened oval
 * mosaic and every [extra] box with a plain one, and writes H.264 with the original audio to an
 * MP4. Throws when anything fails; the caller then keeps the original.
 */
object VideoBlur {
    private const val TIMEOUT_US = 10_000L
    /** Faces are looked for on every this many frames; the tracker covers the ones between. */
    private const val DETECT_EVERY = 3
    private val detector by lazy {
        FaceDetection.getClient(
            FaceDetectorOptions.Builder().setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .setMinFaceSize(0.04f).build()
        )
    }

    /** [extra] boxes are [x, y, w, h] in 0..1 of the upright picture; [onProgress] gets 0..100. */
    suspend fun blur(
        ctx: Context, uri: Uri, out: File, level: String, maxSeconds: Int, onProgress: (Int) -> Unit,
        extra: List<FloatArray> = emptyList(), dark: Float = 0.4f,
    ) = withContext(Dispatchers.Default) {
        val video = MediaExtractor().apply { setDataSource(ctx, uri, null) }
        val audio = MediaExtractor().apply { setDataSource(ctx, uri, null) }
        var decoder: MediaCodec? = null
        var encoder: MediaCodec? = null
        var muxer: MediaMuxer? = null
        try {
            val vTrack = track(video, "video/") ?: error("no video track")
            val inFormat = video.getTrackFormat(vTrack)
            video.selectTrack(vTrack)
            val durationUs = inFormat.getLong(MediaFormat.KEY_DURATION)
            require(durationUs <= (maxSeconds + 1) * 1_000_000L) { "longer than $maxSeconds s" }
            val w = inFormat.getInteger(MediaFormat.KEY_WIDTH)
            val h = inFormat.getInteger(MediaFormat.KEY_HEIGHT)
            val rotation = if (inFormat.containsKey(MediaFormat.KEY_ROTATION)) inFormat.getInteger(MediaFormat.KEY_ROTATION) else 0
            val upW = if (rotation % 180 != 0) h else w
            val upH = if (rotation % 180 != 0) w else h
            val fps = if (inFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) inFormat.getInteger(MediaFormat.KEY_FRAME_RATE) else 30

            muxer = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).apply { setOrientationHint(rotation) }
            val aTrack = track(audio, "audio/")
            val muxAudio = aTrack?.let { audio.selectTrack(it); muxer.addTrack(audio.getTrackFormat(it)) }

            decoder = MediaCodec.createDecoderByType(inFormat.getString(MediaFormat.KEY_MIME)!!).apply {
                inFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                configure(inFormat, null, null, 0); start()
            }
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
                val f = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h).apply {
                    setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                    setInteger(MediaFormat.KEY_BIT_RATE, max(2_000_000, w * h * 4))
                    setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                    setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
                }
                configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); start()
            }

            // The user's boxes, once, in buffer pixels.
            val marked = extra.map { b ->
                FacePixelator.uprightToBuffer((b[0] * upW).toInt(), (b[1] * upH).toInt(), ((b[0] + b[2]) * upW).toInt(),
                    ((b[1] + b[3]) * upH).toInt(), rotation, w, h)
            }
            val tracker = FaceTracker()
            val y = ByteArray(w * h)
            val cw = (w + 1) / 2; val ch = (h + 1) / 2
            val u = ByteArray(cw * ch); val v = ByteArray(cw * ch)
            val info = MediaCodec.BufferInfo()
            val written = MediaCodec.BufferInfo()
            var inputDone = false; var decoded = false; var encoded = false
            var frame = 0
            var muxVideo = -1
            while (!encoded) {
                ensureActive()
                if (!inputDone) decoder.dequeueInputBuffer(TIMEOUT_US).takeIf { it >= 0 }?.let { i ->
                    val n = video.readSampleData(decoder.getInputBuffer(i)!!, 0)
                    if (n < 0) { decoder.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true }
                    else { decoder.queueInputBuffer(i, 0, n, video.sampleTime, 0); video.advance() }
                }
                if (!decoded) {
                    val o = decoder.dequeueOutputBuffer(info, TIMEOUT_US)
                    if (o >= 0) {
                        val last = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        val pts = info.presentationTimeUs
                        if (info.size > 0) {
                            decoder.getOutputImage(o)!!.use { readI420(it, y, u, v, w, h) }
                            if (frame++ % DETECT_EVERY == 0) tracker.update(faces(y, u, v, w, h, rotation, upW, upH), pts / 1000)
                            val yb = ByteBuffer.wrap(y); val ub = ByteBuffer.wrap(u); val vb = ByteBuffer.wrap(v)
                            FacePixelator.pixelateFaces(yb, w, ub, cw, vb, cw, w, h, tracker.cover(pts / 1000, w, h), level, dark)
                            for (r in marked) {
                                val block = max(8, r.width / 6)
                                FacePixelator.mosaicPlane(yb, w, w, h, r, block)
                                val half = PxRect(r.left / 2, r.top / 2, (r.right + 1) / 2, (r.bottom + 1) / 2)
                                FacePixelator.mosaicPlane(ub, cw, cw, ch, half, block / 2)
                                FacePixelator.mosaicPlane(vb, cw, cw, ch, half, block / 2)
                            }
                        }
                        decoder.releaseOutputBuffer(o, false)
                        // The frame goes into the encoder (or, at the end, the end-of-stream mark).
                        var queued = info.size == 0 && !last
                        while (!queued) {
                            val i = encoder.dequeueInputBuffer(TIMEOUT_US)
                            if (i >= 0) {
                                if (info.size > 0) encoder.getInputImage(i)!!.let { writeI420(it, y, u, v, w, h) }
                                encoder.queueInputBuffer(i, 0, if (info.size > 0) w * h * 3 / 2 else 0, pts,
                                    if (last) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                                queued = true
                            } else muxVideo = drain(encoder, muxer, muxVideo, written) { encoded = true }
                        }
                        onProgress((pts * 100 / durationUs.coerceAtLeast(1)).toInt().coerceIn(0, 99))
                        if (last) decoded = true
                    }
                }
                muxVideo = drain(encoder, muxer, muxVideo, written) { encoded = true }
            }
            // Audio is copied as it is, after the video.
            if (muxAudio != null) {
                val buf = ByteBuffer.allocate(1 shl 20)
                while (true) {
                    val n = audio.readSampleData(buf, 0)
                    if (n < 0) break
                    info.set(0, n, audio.sampleTime, if (audio.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                    muxer.writeSampleData(muxAudio, buf, info)
                    audio.advance()
                }
            }
            muxer.stop()
            onProgress(100)
        } finally {
            runCatching { decoder?.stop() }; decoder?.release()
            runCatching { encoder?.stop() }; encoder?.release()
            runCatching { muxer?.release() }
            video.release(); audio.release()
        }
    }

    private fun track(ex: MediaExtractor, prefix: String): Int? =
        (0 until ex.trackCount).firstOrNull { ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith(prefix) == true }

    /** Moves what the encoder has ready into the muxer; starts the muxer once the video track is known. */
    private fun drain(encoder: MediaCodec, muxer: MediaMuxer, track: Int, info: MediaCodec.BufferInfo, onEnd: () -> Unit): Int {
        var t = track
        while (true) {
            val o = encoder.dequeueOutputBuffer(info, 0)
            when {
                o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> { t = muxer.addTrack(encoder.outputFormat); muxer.start() }
                o < 0 -> return t
                else -> {
                    if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) muxer.writeSampleData(t, encoder.getOutputBuffer(o)!!, info)
                    encoder.releaseOutputBuffer(o, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) { onEnd(); return t }
                }
            }
        }
    }

    /** The faces of a frame, in buffer pixels, each grown to the area the mosaic covers. */
    private fun faces(y: ByteArray, u: ByteArray, v: ByteArray, w: Int, h: Int, rotation: Int, upW: Int, upH: Int): List<PxRect> {
        val nv21 = ByteArray(y.size + u.size * 2)
        y.copyInto(nv21)
        for (i in u.indices) { nv21[y.size + 2 * i] = v[i]; nv21[y.size + 2 * i + 1] = u[i] }
        val found = Tasks.await(detector.process(InputImage.fromByteArray(nv21, w, h, rotation, InputImage.IMAGE_FORMAT_NV21)))
        return found.map { f ->
            val a = FacePixelator.faceArea(f.boundingBox.left, f.boundingBox.top, f.boundingBox.right, f.boundingBox.bottom, upW, upH)
            FacePixelator.uprightToBuffer(a[0], a[1], a[2], a[3], rotation, w, h)
        }
    }

    private fun readI420(img: Image, y: ByteArray, u: ByteArray, v: ByteArray, w: Int, h: Int) {
        plane(img.planes[0], w, h) { i, b -> y[i] = b.get() }
        plane(img.planes[1], (w + 1) / 2, (h + 1) / 2) { i, b -> u[i] = b.get() }
        plane(img.planes[2], (w + 1) / 2, (h + 1) / 2) { i, b -> v[i] = b.get() }
    }

    private fun writeI420(img: Image, y: ByteArray, u: ByteArray, v: ByteArray, w: Int, h: Int) {
        plane(img.planes[0], w, h) { i, b -> b.put(y[i]) }
        plane(img.planes[1], (w + 1) / 2, (h + 1) / 2) { i, b -> b.put(u[i]) }
        plane(img.planes[2], (w + 1) / 2, (h + 1) / 2) { i, b -> b.put(v[i]) }
    }

    /** Visits each pixel of a plane in row order, with the plane's buffer placed at that pixel. */
    private inline fun plane(p: Image.Plane, pw: Int, ph: Int, each: (Int, ByteBuffer) -> Unit) {
        val b = p.buffer
        for (row in 0 until ph) for (col in 0 until pw) {
            b.position(row * p.rowStride + col * p.pixelStride)
            each(row * pw + col, b)
        }
    }
}
