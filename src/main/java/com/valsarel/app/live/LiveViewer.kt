package com.valsarel.app.live

import android.content.Context
import com.valsarel.app.data.IceServer
import kotlinx.coroutines.CompletableDeferred
import okhttp3.OkHttpClient
import org.webrtc.EglBase
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpTransceiver
import org.webrtc.VideoTrack

/** Watches a live over WHEP: video and sound received only; the far side's video track goes to [onTrack]. */
class LiveViewer(
    ctx: Context,
    egl: EglBase,
    private val http: OkHttpClient,
    private val onTrack: (VideoTrack) -> Unit,
    private val onIce: (PeerConnection.IceConnectionState) -> Unit,
) {
    private val peerFactory = LiveRtc.factory(ctx, egl)
    private var pc: PeerConnection? = null

    /** Connects to [whepUrl]; another call (a retry) starts over on a new connection. */
    suspend fun connect(whepUrl: String, ice: List<IceServer> = emptyList()) {
        stop()
        val ready = CompletableDeferred<Unit>()
        val connection = peerFactory.createPeerConnection(LiveRtc.config(ice), LiveRtc.observer(ready, onIce, onTrack))
            ?: error("WebRTC unavailable")
        pc = connection
        for (type in listOf(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO)) {
            connection.addTransceiver(type, RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY))
        }
        LiveRtc.negotiate(connection, ready, http, whepUrl)
    }

    fun stop() {
        pc?.dispose(); pc = null
    }
}
