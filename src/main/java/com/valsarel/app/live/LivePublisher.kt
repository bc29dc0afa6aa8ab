package com.valsarel.app.live

import android.content.Context
import com.valsarel.app.data.IceServer
import kotlinx.coroutines.CompletableDeferred
import okhttp3.OkHttpClient
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpParameters
import org.webrtc.RtpTransceiver
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Publisher: captures the camera (Camera2), optionally pixelates every frame with
 * LiveFaceFilter before it reaches WebRTC, and publishes video + mic via WHIP.
 */
class LivePublisher(
    private val ctx: Context,
    private val egl: EglBase,
    private val http: OkHttpClient,
    private val level: () -> String,
    private val dark: () -> Float = { 0.4f },
    private val onProtect: (Boolean, Int) -> Unit,
    private val onState: (PeerConnection.IceConnectionState) -> Unit,
) {
    private val peerFactory: PeerConnectionFactory = LiveRtc.factory(ctx, egl)
    private var capturer: CameraVideoCapturer? = null
    private var filter: LiveFaceFilter? = null
    private var source: VideoSource? = null
    private var helper: SurfaceTextureHelper? = null
    private var pc: PeerConnection? = null
    /** Our (filtered) camera track — what the self-preview renders. Null until startCamera. */
    private var tx: VideoTrack? = null
    val preview: VideoTrack? get() = tx
    private var audioTrack: AudioTrack? = null
    private var audioSource: AudioSource? = null

    /** Open the local camera and, if [pixelate] is set, route its frames through LiveFaceFilter. */
    fun startCamera(front: Boolean = true, pixelate: Boolean = true) {
        // A second call while a camera is open does nothing; stop() clears capturer, so a later
        // call opens one again.
        if (capturer != null) return
        val enumerator = Camera2Enumerator(ctx)
        // Prefers a device with the requested facing, falls back to the first device, and throws
        // if there is none.
        val name = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) == front }
            ?: enumerator.deviceNames.firstOrNull() ?: error("No camera")
        val cap = enumerator.createCapturer(name, null)
        val src = peerFactory.createVideoSource(false)
        val obs = if (pixelate) {
            LiveFaceFilter(src.capturerObserver, level, dark, onProtect)
        } else null
        helper = SurfaceTextureHelper.create("LiberLive", egl.eglBaseContext)
        // With pixelation, frames pass through the filter, which is built around the source's
        // observer; otherwise they go straight to the source.
        cap.initialize(helper, ctx, obs ?: src.capturerObserver)
        // Pixelated capture runs at 24 fps, unfiltered capture at 30 fps.
        cap.startCapture(960, 540, if (pixelate) 24 else 30)
        capturer = cap; source = src; filter = obs
        tx = peerFactory.createVideoTrack("live-video", src)
    }

    /** Flip front/back camera, if one is open (no-op otherwise). */
    fun switchCamera() = capturer?.switchCamera(null)

    /** Publish via WHIP: local tx track + mic, using the given ICE servers. */
    suspend fun goLive(whipUrl: String, ice: List<IceServer> = emptyList()) {
        audioSource = peerFactory.createAudioSource(MediaConstraints())
        audioTrack = peerFactory.createAudioTrack("live-audio", audioSource)

        val ready = CompletableDeferred<Unit>()
        // The same deferred goes to the observer and to negotiate, which links the two.
        val connection = peerFactory.createPeerConnection(LiveRtc.config(ice), LiveRtc.observer(ready, onState))
            ?: error("WebRTC unavailable")
        pc = connection

        // WHIP = SENDONLY: one transceiver for video, one for audio.
        val videoTx = connection.addTransceiver(tx, RtpTransceiver.RtpTransceiverInit(
            RtpTransceiver.RtpTransceiverDirection.SEND_ONLY, listOf("live")))
        connection.addTransceiver(audioTrack, RtpTransceiver.RtpTransceiverInit(
            RtpTransceiver.RtpTransceiverDirection.SEND_ONLY, listOf("live")))

        // Keep resolution and degrade framerate first; cap every encoding at 30 fps / 2.5 Mbit/s.
        runCatching {
            val sender = videoTx.sender
            val p = sender.parameters
            p.degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION
            p.encodings.forEach { enc -> enc.maxFramerate = 30; enc.maxBitrateBps = 2_500_000 }
            sender.setParameters(p)
        }

        LiveRtc.negotiate(connection, ready, http, whipUrl)
    }

    fun stop() {
        // Wrapped so that a throwing stopCapture still lets every later release in this method
        // run.
        runCatching { capturer?.stopCapture() }
        capturer?.dispose(); capturer = null
        filter?.close(); filter = null
        // The connection is disposed before the tracks it sends.
        pc?.dispose(); pc = null
        tx?.dispose(); tx = null
        audioTrack?.dispose(); audioTrack = null
        audioSource?.dispose(); audioSource = null
        // Source and helper go last because the track and the capturer built in startCamera were
        // made from them.
        source?.dispose(); source = null; helper?.dispose(); helper = null
    }
}
