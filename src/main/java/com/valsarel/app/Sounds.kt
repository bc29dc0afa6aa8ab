package com.valsarel.app

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin

/**
 * In-app sounds, generated on the device and played through AudioTrack.
 * Alerts respect the ring mode (silent stays silent, vibrate mode buzzes
 * instead of playing) and each sound's on/off switch.
 */
object Sounds {
    fun init(ctx: Context) {
        app = ctx.applicationContext
    }

    // ── per-sound switches ────────────────────────────────────────
    var messageTone: Boolean
        get() = flag("message")
        set(v) = setFlag("message", v)
    var notificationTone: Boolean
        get() = flag("notification")
        set(v) = setFlag("notification", v)
    var sentTone: Boolean
        get() = flag("sent")
        set(v) = setFlag("sent", v)
    var vibrate: Boolean
        get() = flag("vibrate")
        set(v) = setFlag("vibrate", v)

    /** A new message arrived. A quiet pop while the thread is on screen,
     *  a fuller tone with a short buzz otherwise. */
    fun messageIn(inOpenChat: Boolean) {
        if (!messageTone) return
        if (inOpenChat) alert("pop", 0.35f, 0L)
        else alert("message", 0.8f, 60L)
    }

    fun sent() {
        if (sentTone) alert("sent", 0.3f, 0L)
    }

    /** Settings previews: play a sound regardless of its switch and the ring mode. */
    fun preview(name: String) = play(name, if (name == "sent") 0.4f else 0.8f, AudioAttributes.USAGE_NOTIFICATION_EVENT)

    /** A reply in a chat, gated by the notification-tone switch. */
    fun notification() {
        if (notificationTone) alert("notification", 0.7f, 40L)
    }

    /** Staff alert: the loudest tone, with a long buzz. */
    fun staffAlert() = alert("staff", 1.0f, 400L)

    /** A call connected — soft double tone. */
    fun callConnected() = play("connected", 0.5f, AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)

    /** A call ended — soft falling tone. */
    fun callEnded() = play("ended", 0.5f, AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)

    // ── outgoing-call ringback ────────────────────────────────────
    // The sound the caller hears while the peer's phone rings:
    // 400Hz+450Hz dual tone, 0.4s on / 0.2s off, 0.4s on / 2.0s off.
    // Streams as a loop until stopped or a newer ringback starts.
    @Volatile private var ringback: Thread? = null
    @Volatile private var ringbackOn = false
    @Volatile private var generation = 0

    /** Idempotent: a second call while ringing changes nothing. */
    fun startRingback() {
        if (ringbackOn) return
        if (!::app.isInitialized) return
        ringbackOn = true
        // A newer start bumps the generation, so an older loop exits even if a stop and a new
        // start both happen before it next checks ringbackOn.
        val gen = ++generation
        ringback = thread(name = "ringback", isDaemon = true) {
            val pcm = tone("ringback")
            val track = track(pcm.size, AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING, AudioTrack.MODE_STREAM) ?: return@thread
            runCatching {
                track.setVolume(0.45f)
                track.play()
                // Fill the buffer as we go, so the loop is gapless and a stop
                // (or a newer ringback) ends it within one 100ms write.
                var off = 0
                // 2205 frames, which is 100ms at 22050Hz.
                val chunk = RATE / 10
                // Checked once per write, so a stop or a newer ringback ends the sound within
                // about 100ms.
                while (ringbackOn && generation == gen) {
                    val n = minOf(chunk, pcm.size - off)
                    track.write(pcm, off, n)
                    // n never runs past the end of the cycle, and the offset wraps to 0 there, so
                    // the 3s cycle repeats with no gap.
                    off = (off + n) % pcm.size
                }
                // Flush throws away audio still in the buffer, so nothing plays after the stop.
                track.pause()
                track.flush()
            }
            runCatching { track.release() }
        }
    }

    fun stopRingback() {
        ringbackOn = false
        ringback = null
    }

    private fun alert(name: String, volume: Float, vibrateMs: Long) {
        if (!::app.isInitialized) return
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        when (am.ringerMode) {
            AudioManager.RINGER_MODE_SILENT -> return
            AudioManager.RINGER_MODE_VIBRATE -> {
                // In vibrate mode the buzz replaces the sound and runs three times as long, so
                // "message" buzzes for 180ms. Silent mode gets neither.
                if (vibrateMs > 0) buzz(vibrateMs * 3)
                return
            }
        }
        play(name, volume, AudioAttributes.USAGE_NOTIFICATION_EVENT)
        if (vibrateMs > 0) buzz(vibrateMs)
    }

    private fun play(name: String, volume: Float, usage: Int) {
        if (!::app.isInitialized) return
        thread(name = "sound", isDaemon = true) {
            runCatching {
                val pcm = tone(name)
                val track = track(pcm.size, usage, AudioTrack.MODE_STATIC) ?: return@runCatching
                track.write(pcm, 0, pcm.size)
                track.setVolume(volume)
                track.play()
                // Wait for playback to finish before releasing the track.
                Thread.sleep(pcm.size * 1000L / RATE + 120)
                track.release()
            }
        }
    }

    private fun buzz(ms: Long) {
        if (!vibrate) return
        runCatching {
            // VibratorManager needs API 31 (S) or later.
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (app.getSystemService(VibratorManager::class.java)).defaultVibrator
            } else {
                @Suppress("DEPRECATION") app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }

    private fun track(frames: Int, usage: Int, mode: Int): AudioTrack? = runCatching {
        // MODE_STREAM buffer is at least RATE*2/5 = 8820 bytes, which is 4410 mono 16-bit frames
        // or 0.2s, so it covers two 100ms writes.
        val minBuf = AudioTrack.getMinBufferSize(
            RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        // MODE_STATIC: the buffer is sized to the tone and takes the whole clip
        // as one write. MODE_STREAM: a small fixed buffer the caller keeps
        // topped up — used for the looping ringback, so it stays gapless AND
        // interruptible.
        AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(usage).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(if (mode == AudioTrack.MODE_STATIC) frames * 2 else maxOf(minBuf, RATE * 2 / 5))
            .setTransferMode(mode)
            .build()
    }.getOrNull()

    // ── the tones: generated once, cached as 16-bit PCM ───────────
    private const val RATE = 22050 // samples per second, mono
    private val cache = HashMap<String, ShortArray>()

    @Synchronized
    private fun tone(name: String): ShortArray = cache.getOrPut(name) {
        when (name) {
            "message" -> mix(note(1318.5, 0.00, 0.22), note(1760.0, 0.11, 0.32))
            "notification" -> mix(
                note(1046.5, 0.00, 0.25),
                note(1318.5, 0.09, 0.28),
                note(1568.0, 0.18, 0.40),
            )
            "pop" -> mix(note(1046.5, 0.00, 0.12, decay = 30.0))
            "sent" -> sweep(700.0, 1400.0, 0.09)
            // Two notes rising.
            "connected" -> mix(note(880.0, 0.00, 0.12, decay = 18.0), note(1318.5, 0.10, 0.18, decay = 18.0))
            // Two notes falling.
            "ended" -> mix(note(880.0, 0.00, 0.14, decay = 16.0), note(587.3, 0.13, 0.22, decay = 14.0))
            "ringback" -> ringbackCycle()
            "staff" -> mix(
                note(784.0, 0.00, 0.35),
                note(1046.5, 0.12, 0.35),
                note(1318.5, 0.24, 0.50),
                note(784.0, 0.90, 0.35),
                note(1046.5, 1.02, 0.35),
                note(1318.5, 1.14, 0.60),
            )
            else -> ShortArray(0)
        }
    }

    private class Note(val freq: Double, val start: Double, val len: Double, val decay: Double)

    private fun note(freq: Double, start: Double, len: Double, decay: Double = 9.0) =
        Note(freq, start, len, decay)

    /** A bell-like tone: sine plus a faint octave overtone, exponential decay,
     *  a 4ms attack so nothing clicks. */
    private fun mix(vararg notes: Note): ShortArray {
        val total = notes.maxOf { it.start + it.len }
        /**
         * The +1 leaves room for the last sample after truncation. idx is still bounds-checked
         * below.
         */
        val out = FloatArray((total * RATE).toInt() + 1)
        for (n in notes) {
            val startIdx = (n.start * RATE).toInt()
            val len = (n.len * RATE).toInt()
            for (i in 0 until len) {
                val t = i.toDouble() / RATE
                // There is a 4ms attack (about 88 samples) and a 10ms fade at the end of the note
                // (about 220 samples). Both stop the sound from clicking at its edges.
                val env = min(1.0, t / 0.004) * exp(-t * n.decay) * min(1.0, (len - i) / (RATE * 0.01))
                val wave = sin(2 * PI * n.freq * t) + 0.25 * sin(4 * PI * n.freq * t)
                val idx = startIdx + i
                if (idx < out.size) out[idx] += (wave * env).toFloat()
            }
        }
        return toPcm(out, gain = 0.55f)
    }

    /** A short swept tone with a smooth envelope: the "you sent something" blip. */
    private fun sweep(f0: Double, f1: Double, len: Double): ShortArray {
        val n = (len * RATE).toInt()
        val out = FloatArray(n)
        var phase = 0.0
        for (i in 0 until n) {
            // Here t runs from 0 to 1 across the whole clip, not in seconds, so the sin(πt)
            // envelope rises and then falls back to 0.
            val t = i.toDouble() / n
            val freq = f0 + (f1 - f0) * t
            // Phase is summed step by step, so the wave stays continuous while the frequency
            // changes.
            phase += 2 * PI * freq / RATE
            val env = sin(t * PI)
            out[i] = (sin(phase) * env).toFloat()
        }
        return toPcm(out, gain = 0.5f)
    }

    /** One ringback cycle: 400ms of 400+450Hz, 200ms silence,
     *  400ms of 400+450Hz, 2.0s silence — soft, with gentle gate edges. */
    private fun ringbackCycle(): ShortArray {
        val plan = listOf(0.4 to true, 0.2 to false, 0.4 to true, 2.0 to false)
        val total = plan.sumOf { it.first }
        // 3.0s in total, which is 66150 samples.
        val out = FloatArray((total * RATE).toInt())
        var at = 0
        for ((len, on) in plan) {
            val n = (len * RATE).toInt()
            if (on) {
                for (i in 0 until n) {
                    val t = i.toDouble() / RATE
                    // Ramps of 8ms, about 176 samples, at each edge of a tone burst. The two sines
                    // peak at 2, and the ×0.5 brings that to 1.
                    val edge = minOf(1.0, minOf(i, n - i) / (RATE * 0.008)) // 8ms ramps
                    val wave = sin(2 * PI * 400.0 * t) + sin(2 * PI * 450.0 * t)
                    out[at + i] = (wave * 0.5 * edge).toFloat()
                }
            }
            at += n
        }
        return toPcm(out, gain = 0.6f)
    }

    private fun toPcm(f: FloatArray, gain: Float): ShortArray {
        // Scales so the loudest sample lands at gain × Short.MAX_VALUE. An empty or all-silent
        // array falls back to 1, which avoids dividing by zero. Unknown names give an empty array.
        val peak = f.maxOfOrNull { abs(it) }?.takeIf { it > 0f } ?: 1f
        return ShortArray(f.size) { (f[it] / peak * gain * Short.MAX_VALUE).toInt().toShort() }
    }

    // ── prefs ─────────────────────────────────────────────────────
    private lateinit var app: Context
    private val prefs: SharedPreferences?
        get() = if (::app.isInitialized) app.getSharedPreferences("sounds", Context.MODE_PRIVATE) else null
    /**
     * Every switch defaults to on. Before init, reads return true and writes are dropped.
     */
    private fun flag(k: String) = prefs?.getBoolean(k, true) ?: true
    private fun setFlag(k: String, v: Boolean) {
        prefs?.edit()?.putBoolean(k, v)?.apply()
    }
}
