/*
 * Runs one voice or video call at a time over WebRTC, with signalling carried as JSON frames on
 * the live socket. Socket events enter through onEvent, which creates or advances the observable
 * CallUi state; start, answer, decline and hangUp drive the same state and call the REST API.
 * Local media must be prepared before startPeer, because the peer connection only gets the audio
 * and video tracks that exist when it is built. Offers, answers and ICE candidates then flow out
 * through signal and in through onSignal, with early arrivals held in queued and pendingIce. Every
 * ending path goes through finish, which frees media, resets per-call fields and clears the UI
 * state after a short delay.
 */
package com.valsarel.app.calls

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat

import com.valsarel.app.LiberApplication
import com.valsarel.app.R
import com.valsarel.app.Sounds
import com.valsarel.app.data.Api
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.IceServer
import com.valsarel.app.data.Live
import com.valsarel.app.data.LiveEvent
import com.valsarel.app.data.MiniProfile
import com.valsarel.app.live.LiveFaceFilter
import com.valsarel.app.live.LiveRtc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import org.webrtc.Camera2Enumerator
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

/** A server's ICE entry as WebRTC takes it (calls and lives). */
internal fun IceServer.toIce(): PeerConnection.IceServer {
    // The server may send urls as one string or as an array; non-string array entries and JSON
    // nulls are dropped, and any other shape gives an empty URL list. For example, an array of two
    // strings yields two URLs, and a single string yields one.
    val urlList = when (val u = urls) {
        is JsonArray -> u.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        is JsonPrimitive -> listOfNotNull(u.contentOrNull)
        else -> emptyList()
    }
    // Username and password are set only when present, so servers without credentials are built
    // without them.
    return PeerConnection.IceServer.builder(urlList).apply {
        username?.let { setUsername(it) }
        credential?.let { setPassword(it) }
    }.createIceServer()
}

/**
 * The Android calling engine.
 *
 * Media is WebRTC; signalling rides the live socket ([Live]) as `call_incoming` /
 * `call_answered` / `call_ended` / `call_signal` frames; ICE servers come from
 * [Api.startCall] / [Api.answerCall].
 */
class CallManager(
    private val context: Context,
    private val api: Api,
    private val live: Live,
    private val scope: CoroutineScope,
    private val myUserId: () -> String?,
    private val pixelLevel: () -> String = { "LIGHT" },   // pixel level for the face filter
    private val darkness: () -> Float = { 0.4f },         // darkness for the face filter
) {
    // Observable call state for the UI; null means there is no call and nothing to show, and only
    // this class assigns it.
    var ui by mutableStateOf<CallUi?>(null)
        private set

    /** Local and remote WebRTC video tracks. */
    var localVideo by mutableStateOf<VideoTrack?>(null)
        // Set in prepareMedia only when a VIDEO call finds a camera, and disposed in finish.
        private set
    // Set from the peer's onTrack or onAddTrack callbacks once the remote side sends video.
    var remoteVideo by mutableStateOf<VideoTrack?>(null)
        private set

    // User-facing failure text. It is writable from outside as well, and nothing in this class
    // clears it.
    var error by mutableStateOf<String?>(null)

    private var pc: PeerConnection? = null
    private var factory: PeerConnectionFactory? = null
    private var audioSource: org.webrtc.AudioSource? = null
    private var audioTrack: org.webrtc.AudioTrack? = null
    private var videoSource: org.webrtc.VideoSource? = null
    private var capturer: org.webrtc.CameraVideoCapturer? = null
    private var textureHelper: org.webrtc.SurfaceTextureHelper? = null
    // Live face-blur — frames run through it before they're encoded.
    private var faceFilter: LiveFaceFilter? = null
    // Built from the startCall or answerCall response and read by startPeer, so it must be filled
    // before the peer is created.
    private var iceServers: List<PeerConnection.IceServer> = emptyList()
    // True only on the side that placed the call; it decides who sends the offer and whether early
    // signals are queued.
    private var caller = false
    // ICE candidates that arrive before the remote description is set; they are applied once
    // setRemoteDescription succeeds.
    private val pendingIce = mutableListOf<IceCandidate>()
    // Becomes true after the remote description is applied, and finish resets it to false.
    private var remoteSet = false
    private var ringtone: Ringtone? = null
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** Shared EGL context for capture and the video codecs. */
    val egl: EglBase by lazy { EglBase.create() }

    // A call that has reached ENDED no longer counts as busy, so a new call can begin while the
    // ended label is still shown.
    val busy: Boolean get() = ui != null && ui!!.phase != CallPhase.ENDED

    // ---------- signalling (from the socket) ----------

    /** Feed a server event. */
    fun onEvent(e: LiveEvent) {
        val obj = e.body
        // Frames without a callId are ignored for every event type.
        val callId = obj["callId"]?.jsonPrimitive?.contentOrNull ?: return
        when (e.type) {
            "call_incoming" -> {
                // A second incoming call during an active one is dropped without notice to the
                // server.
                if (busy) return // already in a call
                // If the profile cannot be decoded, the call still rings with a null peer.
                val from = obj["from"]?.let {
                    runCatching { api.json.decodeFromJsonElement(MiniProfile.serializer(), it) }.getOrNull()
                }
                // kind falls back to "AUDIO" when the frame omits it.
                ui = CallUi(
                    callId = callId,
                    conversationId = obj["conversationId"]?.jsonPrimitive?.contentOrNull,
                    kind = obj["kind"]?.jsonPrimitive?.contentOrNull ?: "AUDIO",
                    peer = from,
                    phase = CallPhase.INCOMING,
                )
                startRinging()
            }

            "call_answered" -> {
                // call_answered, call_signal and call_ended all ignore frames for a call other
                // than the current one.
                val cur = ui ?: return
                if (cur.callId != callId) return
                val byUserId = obj["byUserId"]?.jsonPrimitive?.contentOrNull
                // On the caller the answer starts the peer; on the callee it only matters when
                // another user answered. The callee stops ringing only if byUserId differs from
                // myUserId(); an answer by my own user id changes nothing here.
                if (caller) {
                    // Our callee picked up → send them the SDP offer.
                    Sounds.stopRingback()
                    // startPeer returns at once if a peer already exists, so a repeated
                    // call_answered does not build a second connection.
                    ui = cur.copy(phase = CallPhase.CONNECTING)
                    // Build the offer (caller) now the call is live.
                    scope.launch { startPeer(offer = true) }
                } else if (byUserId != myUserId()) {
                    // Answered by someone else — this one stands down.
                    stopRinging(); finish("Answered by your partner")
                }
            }

            "call_signal" -> {
                val cur = ui ?: return
                if (cur.callId != callId) return
                val data = obj["data"] as? JsonObject ?: return
                scope.launch { onSignal(data) }
            }

            "call_ended" -> {
                val cur = ui ?: return
                if (cur.callId != callId) return
                val status = obj["status"]?.jsonPrimitive?.contentOrNull
                // MISSED reads "No answer" to the caller and "Missed call" to the callee; any
                // other or absent status gives "Call ended".
                val label = when (status) {
                    "DECLINED" -> "Call declined"
                    "MISSED" -> if (caller) "No answer" else "Missed call"
                    else -> "Call ended"
                }
                finish(label)
            }
        }
    }

    /** If the server still has a ringing incoming call for me, show it and ring. */
    suspend fun resumeActive() {
        if (busy) return
        // Any failure of the lookup is swallowed and treated as no active call.
        val active = runCatching { api.activeCall().call }.getOrNull() ?: return
        // Only a call that is both incoming and still RINGING is shown; other active calls are
        // left alone.
        if (active.incoming && active.status == "RINGING") {
            ui = CallUi(active.callId, active.conversationId, active.kind, active.from, CallPhase.INCOMING)
            startRinging()
        }
    }

    // ---------- actions ----------

    fun start(conversationId: String, kind: String, peer: MiniProfile) {
        if (busy) return
        scope.launch {
            try {
                val res = api.startCall(conversationId, kind)
                // caller is set only after the server accepts the call, so a failed start leaves
                // the previous value untouched.
                caller = true
                iceServers = res.iceServers.map { it.toIce() }
                ui = CallUi(
                    callId = res.callId, conversationId = conversationId, kind = kind,
                    peer = peer, phase = CallPhase.OUTGOING, speaker = kind == "VIDEO",
                )
                Sounds.startRingback()
                // Media is built on the main thread before the callee can answer, so the tracks
                // exist when call_answered triggers startPeer.
                withContext(Dispatchers.Main) { prepareMedia(kind) }
                CallService.start(context, kind)
            } catch (e: ApiException) {
                // Only ApiException is reported; in that case ui stays null and no ringback is
                // started.
                error = e.message
            }
        }
    }

    fun answer() {
        val cur = ui ?: return
        stopRinging()
        scope.launch {
            try {
                caller = false
                // Media comes before startPeer so the tracks can be added to the new connection.
                withContext(Dispatchers.Main) { prepareMedia(cur.kind) }
                val res = api.answerCall(cur.callId)
                iceServers = res.iceServers.map { it.toIce() }
                ui = cur.copy(phase = CallPhase.CONNECTING, speaker = cur.kind == "VIDEO")
                CallService.start(context, cur.kind)
                // Once pc exists, onSignal stops queueing and handles messages directly.
                startPeer(offer = false)
                // Replay the signals that arrived before the peer existed.
                val buffered = queued.toList(); queued.clear()
                for (s in buffered) onSignal(s)
            } catch (e: ApiException) {
                // finish releases the media already prepared before the failed request.
                error = e.message; finish("Call ended")
            }
        }
    }

    fun decline() {
        val cur = ui ?: return
        stopRinging()
        // The decline request is fire-and-forget; finish runs right away whether or not the server
        // call succeeds.
        scope.launch { runCatching { api.declineCall(cur.callId) } }
        finish("Call declined")
    }

    fun hangUp() {
        val cur = ui ?: return
        // finish runs at once without waiting for the endCall request.
        scope.launch { api.endCall(cur.callId) }
        finish("Call ended")
    }

    fun toggleMute() {
        val cur = ui ?: return
        // Enabling the track when cur.muted is true unmutes it, and the reverse, so the track and
        // the flipped flag agree.
        audioTrack?.setEnabled(cur.muted)
        ui = cur.copy(muted = !cur.muted)
    }

    fun toggleCamera() {
        val cur = ui ?: return
        val on = !cur.cameraOn
        localVideo?.setEnabled(on)
        // Capture restarts with the same 1280x720 at 30 fps used in prepareMedia; camera errors
        // are ignored and the flag still flips.
        runCatching { if (on) capturer?.startCapture(1280, 720, 30) else capturer?.stopCapture() }
        ui = cur.copy(cameraOn = on)
    }

    /** Toggles the live face-blur on the outgoing camera. */
    fun toggleFaceBlur() {
        val cur = ui ?: return
        val on = !cur.faceBlur
        // On calls without a face filter, such as audio calls, only the UI flag changes.
        faceFilter?.enabled = on
        ui = cur.copy(faceBlur = on)
    }

    // Does nothing when no camera capturer exists.
    fun switchCamera() { capturer?.switchCamera(null) }

    fun toggleSpeaker() {
        val cur = ui ?: return
        // The new speaker state is the inverse of the stored flag, which starts true for VIDEO
        // calls to match prepareMedia.
        audio.isSpeakerphoneOn = !cur.speaker
        ui = cur.copy(speaker = !cur.speaker)
    }

    // ---------- WebRTC plumbing ----------

    private val queued = mutableListOf<JsonObject>() // signals received before the peer exists

    // Created once and reused across calls; finish does not dispose it.
    private fun factory(): PeerConnectionFactory {
        factory?.let { return it }
        return LiveRtc.factory(context, egl).also { factory = it }
    }

    private fun prepareMedia(kind: String) {
        val f = factory()
        // Communication mode is set before any audio is captured, and finish restores MODE_NORMAL.
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        audio.isSpeakerphoneOn = kind == "VIDEO"

        audioSource = f.createAudioSource(MediaConstraints())
        audioTrack = f.createAudioTrack("audio0", audioSource)

        if (kind == "VIDEO") {
            val enumerator = Camera2Enumerator(context)
            // A front-facing camera is preferred, then any camera; with none, a VIDEO call goes on
            // with audio only.
            val cameraName = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
                ?: enumerator.deviceNames.firstOrNull()
            if (cameraName != null) {
                val cam = enumerator.createCapturer(cameraName, null)
                // Frames pass from the camera into faceFilter, which holds the video source's
                // observer, so the track receives only filtered frames.
                textureHelper = org.webrtc.SurfaceTextureHelper.create("LiberCapture", egl.eglBaseContext)
                videoSource = f.createVideoSource(cam.isScreencast)
                // Route captured frames through the live face-blur before they reach the encoder.
                faceFilter = LiveFaceFilter(videoSource!!.capturerObserver, pixelLevel, darkness)
                cam.initialize(textureHelper, context, faceFilter!!)
                cam.startCapture(1280, 720, 30)
                capturer = cam
                localVideo = f.createVideoTrack("video0", videoSource)
            }
        }
    }

    private fun startPeer(offer: Boolean) {
        // Guards against building a second connection for the same call.
        if (pc != null) return
        val rtc = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // Candidates keep being gathered after the first set, and each is sent to the peer
            // through signal as it appears.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        val conn = factory().createPeerConnection(rtc, object : PeerAdapter() {
            override fun onIceCandidate(c: IceCandidate) {
                signal(buildJsonObject {
                    // Each local candidate is sent as an "ice" message with its SDP line, media id
                    // and m-line index, matching what onSignal reads back.
                    put("type", "ice"); put("candidate", c.sdp); put("sdpMid", c.sdpMid); put("sdpMLineIndex", c.sdpMLineIndex)
                })
            }
            override fun onTrack(t: RtpTransceiver) {
                (t.receiver.track() as? VideoTrack)?.let { remoteVideo = it }
            }
            override fun onAddTrack(r: RtpReceiver, s: Array<out MediaStream>) {
                (r.track() as? VideoTrack)?.let { remoteVideo = it }
            }
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
                val cur = ui ?: return
                when (state) {
                    PeerConnection.IceConnectionState.CONNECTED,
                    PeerConnection.IceConnectionState.COMPLETED -> if (cur.phase != CallPhase.CONNECTED) {
                        ui = cur.copy(phase = CallPhase.CONNECTED, connectedAt = System.currentTimeMillis())
                        Sounds.callConnected()
                    }
                    // A failed ICE connection ends the call through hangUp, which also tells the
                    // server.
                    PeerConnection.IceConnectionState.FAILED -> { error = "The call could not connect. Check your internet and try again."; hangUp() }
                    else -> Unit
                }
            }
        }) ?: run { error = "Could not start the call"; hangUp(); return }
        // Tracks added here are the only local media the peer sends, so prepareMedia must have run
        // first.
        pc = conn

        audioTrack?.let { conn.addTrack(it, listOf("liber")) }
        localVideo?.let { conn.addTrack(it, listOf("liber")) }

        if (offer) {
            // Only the caller creates an offer; the callee's answer is built in onSignal when the
            // offer arrives.
            conn.createOffer(object : SdpAdapter() {
                override fun onCreateSuccess(desc: SessionDescription) {
                    // The local description is set before the offer is sent, so the local session
                    // is in place before any answer comes back.
                    conn.setLocalDescription(SdpAdapter(), desc)
                    signal(buildJsonObject { put("type", "offer"); put("sdp", desc.description) })
                }
            }, constraints())
        }
    }

    private fun constraints() = MediaConstraints().apply {
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        // Audio is always requested; video is requested only for VIDEO calls.
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (ui?.kind == "VIDEO") "true" else "false"))
    }

    private fun onSignal(d: JsonObject) {
        val type = d["type"]?.jsonPrimitive?.contentOrNull ?: return
        val conn = pc
        // Before the peer exists, the callee queues signals for answer to replay, while the caller
        // drops them.
        if (conn == null) {
            // Signals can arrive before the peer exists; the callee keeps them until it answers.
            if (!caller) queued.add(d)
            return
        }
        when (type) {
            "ice" -> {
                // A missing m-line index defaults to 0; a message without a candidate string is
                // dropped.
                val cand = IceCandidate(
                    d["sdpMid"]?.jsonPrimitive?.contentOrNull,
                    d["sdpMLineIndex"]?.jsonPrimitive?.intOrNull ?: 0,
                    d["candidate"]?.jsonPrimitive?.contentOrNull ?: return,
                )
                // Candidates cannot be applied before a remote description exists, so they wait in
                // pendingIce until then.
                if (remoteSet) conn.addIceCandidate(cand) else pendingIce.add(cand)
            }
            "offer", "answer" -> {
                // type is only "offer" or "answer" here, so fromCanonicalForm maps it directly to
                // the matching SDP type.
                val desc = SessionDescription(
                    SessionDescription.Type.fromCanonicalForm(type),
                    d["sdp"]?.jsonPrimitive?.contentOrNull ?: return,
                )
                conn.setRemoteDescription(object : SdpAdapter() {
                    // WebRTC calls back on its own thread; onSignal also uses pendingIce and
                    // remoteSet, on the main thread, so the flush runs there too.
                    override fun onSetSuccess() { scope.launch {
                        remoteSet = true
                        pendingIce.forEach { conn.addIceCandidate(it) }
                        pendingIce.clear()
                        // Only an incoming offer needs a reply; an applied answer completes the
                        // caller's exchange.
                        if (type == "offer") {
                            conn.createAnswer(object : SdpAdapter() {
                                override fun onCreateSuccess(ans: SessionDescription) {
                                    conn.setLocalDescription(SdpAdapter(), ans)
                                    signal(buildJsonObject { put("type", "answer"); put("sdp", ans.description) })
                                }
                            }, constraints())
                        }
                    } }
                }, desc)
            }
        }
    }

    // Signals are dropped when there is no current call, since the frame needs its callId.
    private fun signal(data: JsonObject) {
        val id = ui?.callId ?: return
        live.send(buildJsonObject { put("type", "call_signal"); put("callId", id); put("data", data) })
    }

    // ---------- ringing & teardown ----------

    private fun startRinging() {
        // The ring also shows on the "calls" channel, whose tap brings the app back to answer.
        runCatching {
            // With no launch intent, the notification is built without a tap action.
            val back = context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?.let { PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE) }
            val notice = Notification.Builder(context, LiberApplication.CH_CALLS)
                .setSmallIcon(R.drawable.ic_stat_liber)
                .setContentTitle(if (ui?.kind == "VIDEO") "Incoming video call" else "Incoming voice call")
                .setContentText(ui?.peer?.handle).setCategory(Notification.CATEGORY_CALL)
                .setContentIntent(back).setOngoing(true).build()
            // Posted under RING_NOTICE, the same id that stopRinging cancels.
            context.getSystemService(NotificationManager::class.java).notify(RING_NOTICE, notice)
        }
        runCatching {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ringtone = RingtoneManager.getRingtone(context, uri)?.apply {
                audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
                // Looping is set only on API 28 and above; older devices play the ringtone once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
                play()
            }
        }
        runCatching {
            val vib = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.getSystemService(VibratorManager::class.java).defaultVibrator
            } else @Suppress("DEPRECATION") context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // Timings alternate off and on: 0 ms off, 800 ms on, 800 ms off, repeating from index
            // 0 until stopRinging cancels it.
            vib.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 800), 0))
        }
    }

    // Each step is wrapped separately, so one failing service does not stop the rest from being
    // silenced.
    private fun stopRinging() {
        Sounds.stopRingback()
        runCatching { context.getSystemService(NotificationManager::class.java).cancel(RING_NOTICE) }
        runCatching { ringtone?.stop() }; ringtone = null
        runCatching {
            val vib = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.getSystemService(VibratorManager::class.java).defaultVibrator
            } else @Suppress("DEPRECATION") context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vib.cancel()
        }
    }

    // Serves every ending path and may run more than once; each release is null-safe and leaves
    // its field null.
    private fun finish(label: String) {
        stopRinging()
        // Capture is stopped before the capturer is disposed, and its failure is ignored so
        // teardown continues.
        runCatching { capturer?.stopCapture() }; capturer?.dispose(); capturer = null
        faceFilter?.close(); faceFilter = null
        textureHelper?.dispose(); textureHelper = null
        localVideo?.dispose(); localVideo = null
        remoteVideo = null
        videoSource?.dispose(); videoSource = null
        audioTrack?.dispose(); audioTrack = null
        audioSource?.dispose(); audioSource = null
        // The connection is closed before it is disposed.
        pc?.close(); pc?.dispose(); pc = null
        // Resetting these makes the next call start with empty buffers and the callee role.
        pendingIce.clear(); queued.clear(); remoteSet = false; caller = false
        audio.isSpeakerphoneOn = false
        audio.mode = AudioManager.MODE_NORMAL
        context.stopService(Intent(context, CallService::class.java))

        val cur = ui ?: return
        // The end sound plays only for calls that got past ringing; declining or missing an
        // incoming call is silent, and a repeat finish is silent too.
        if (cur.phase != CallPhase.ENDED && cur.phase != CallPhase.INCOMING) Sounds.callEnded()
        ui = cur.copy(phase = CallPhase.ENDED, endedText = label)
        scope.launch {
            // The label shows for 1500 ms, then ui clears only if the same call is still ENDED, so
            // a newer call started meanwhile is kept.
            delay(1500); if (ui?.callId == cur.callId && ui?.phase == CallPhase.ENDED) ui = null
        }
    }

    fun hasPermissions(kind: String): Boolean {
        val mic = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        // Camera permission is checked only for VIDEO; an AUDIO call with the microphone granted
        // returns true.
        val cam = kind != "VIDEO" || ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        return mic && cam
    }

    private companion object { const val RING_NOTICE = 8 }

    private fun JsonObject.str(k: String): String? = this[k]?.jsonPrimitive?.contentOrNull

    private fun parse(text: String): JsonObject = api.json.parseToJsonElement(text).jsonObject
}
