/*
 * Sets up WebRTC peer connections for lives and calls and negotiates them with WHIP/WHEP over
 * HTTP. `LiveRtc` builds one `PeerConnectionFactory` on first use and then reuses it. `observer`
 * and `negotiate` must share the same `ready` deferred: the observer completes it when ICE
 * gathering finishes, and `negotiate` waits on it before posting the offer. `negotiate` then runs
 * in order: create the offer, set it as local, wait, POST it, and set the server's answer as
 * remote. `retry` wraps any suspending step in repeated attempts.
 */
package com.valsarel.app.live

import android.content.Context
import com.valsarel.app.calls.PeerAdapter
import com.valsarel.app.calls.SdpAdapter
import com.valsarel.app.calls.toIce
import com.valsarel.app.data.IceServer
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/** До `times` попыток с паузой 800 мс между ними; затем бросается последняя ошибка. */
suspend fun <T> retry(times: Int, block: suspend () -> T): T {
    var last: Throwable? = null
    // The 800 ms pause also follows the final failed attempt. With `times = 3` and two failures
    // before a success, the block runs three times with 1.6 s of pauses in total.
    repeat(times) {
        try { return block() } catch (t: Throwable) { last = t; delay(800) }
    }
    // If `times` is zero or less, the block never runs and the caller gets
    // `IllegalStateException`.
    throw last ?: IllegalStateException("failed")
}

/**
 * WebRTC for lives and calls: one peer connection factory, and WHIP / WHEP — the SDP offer POSTed
 * to the server's URL over the app's HTTP client, its answer taken as the remote description.
 */
object LiveRtc {
    private var factory: PeerConnectionFactory? = null

    /** The factory, built and initialised once. */
    @Synchronized
    fun factory(ctx: Context, egl: EglBase): PeerConnectionFactory {
        // After the first call, the `ctx` and `egl` passed in are ignored, so every caller gets
        // the factory built with the first EGL context.
        factory?.let { return it }
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(ctx.applicationContext)
                .createInitializationOptions(),
        )
        val f = PeerConnectionFactory.builder()
            .setAudioDeviceModule(
                JavaAudioDeviceModule.builder(ctx.applicationContext).createAudioDeviceModule(),
            )
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
        factory = f
        return f
    }

    fun config(ice: List<IceServer>) = PeerConnection.RTCConfiguration(ice.map { it.toIce() }).apply {
        sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
    }

    /** Completes [ready] once the local candidates are gathered; hands on ICE states and the far side's video. */
    fun observer(
        ready: CompletableDeferred<Unit>,
        onState: (PeerConnection.IceConnectionState) -> Unit,
        onTrack: (VideoTrack) -> Unit = {},
    ): PeerConnection.Observer = object : PeerAdapter() {
        override fun onIceGatheringChange(p: PeerConnection.IceGatheringState) {
            // `complete` on a deferred that is already complete does nothing, so repeated COMPLETE
            // states do no harm.
            if (p == PeerConnection.IceGatheringState.COMPLETE) ready.complete(Unit)
        }
        override fun onIceConnectionChange(p: PeerConnection.IceConnectionState) = onState(p)
        override fun onTrack(t: RtpTransceiver) {
            (t.receiver.track() as? VideoTrack)?.let(onTrack)
        }
    }

    /** Offers from [pc], POSTs the offer (with its candidates) to [url] and applies the answer. */
    suspend fun negotiate(pc: PeerConnection, ready: CompletableDeferred<Unit>, http: OkHttpClient, url: String) {
        val offer = suspendCancellableCoroutine { c ->
            pc.createOffer(object : SdpAdapter() {
                override fun onCreateSuccess(desc: SessionDescription) = c.resume(desc)
                override fun onCreateFailure(error: String) = c.resumeWithException(IOException(error))
            }, MediaConstraints())
        }
        apply(pc, offer, local = true)
        // The wait ensures the posted SDP already lists the gathered candidates. After 10 s it
        // throws `TimeoutCancellationException` and nothing is posted.
        withTimeout(10_000) { ready.await() }
        val answer = withContext(Dispatchers.IO) {
            // This reads `pc.localDescription` rather than `offer` because only the description
            // re-read after gathering carries the candidates.
            val request = Request.Builder().url(url).post(pc.localDescription.description.toRequestBody("application/sdp".toMediaType())).build()
            http.newCall(request).execute().use { r ->
                if (!r.isSuccessful) throw IOException("The live server answered ${r.code}")
                r.body!!.string()
            }
        }
        apply(pc, SessionDescription(SessionDescription.Type.ANSWER, answer), local = false)
    }

    /**
     * This turns the callback-style set-description call into a suspending one: success resumes
     * with `Unit`, and the failure text is rethrown as an `IOException`.
     */
    private suspend fun apply(pc: PeerConnection, desc: SessionDescription, local: Boolean) = suspendCancellableCoroutine { c ->
        val done = object : SdpAdapter() {
            override fun onSetSuccess() = c.resume(Unit)
            override fun onSetFailure(error: String) = c.resumeWithException(IOException(error))
        }
        if (local) pc.setLocalDescription(done, desc) else pc.setRemoteDescription(done, desc)
    }
}
