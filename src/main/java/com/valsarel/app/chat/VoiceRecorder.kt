package com.valsarel.app.chat

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File

/** Records one voice note at a time from the microphone: AAC in MPEG-4, as the chat sends it. */
class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L

    /** Starts a new note, dropping one still running. Needs the RECORD_AUDIO permission. */
    fun start() {
        cancel()
        val out = File.createTempFile("voice", ".m4a", context.cacheDir)
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioEncodingBitRate(64_000)
            r.setAudioSamplingRate(44_100)
            r.setOutputFile(out.path)
            r.prepare()
            r.start()
        } catch (e: Exception) {
            r.release()
            out.delete()
            throw e
        }
        recorder = r
        file = out
        startedAt = SystemClock.elapsedRealtime()
    }

    /** Ends the note: its bytes and length in milliseconds, or null when nothing was recording. */
    fun stop(): Pair<ByteArray, Long>? {
        val r = recorder ?: return null
        val out = file!!
        val length = SystemClock.elapsedRealtime() - startedAt
        // stop() throws when no audio came at all; the note is then empty.
        runCatching { r.stop() }
        r.release()
        recorder = null
        file = null
        return out.readBytes().also { out.delete() } to length
    }

    /** Drops the note being recorded, if any. */
    fun cancel() {
        recorder?.let { runCatching { it.stop() }; it.release() }
        recorder = null
        file?.delete()
        file = null
    }
}
