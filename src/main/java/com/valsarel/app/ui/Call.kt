/*
 * Draws the full-screen call UI for the call described by a CallUi snapshot. The live video
 * tracks, the shared EGL context and every call action come from model.calls. CallScreen picks
 * which feed fills the screen and which goes into a small picture-in-picture tile. It then lays
 * peer info, a status or timer line, and phase-specific controls over that backdrop, and each
 * button forwards to a calls method. VideoView hosts a WebRTC SurfaceViewRenderer inside Compose
 * and attaches the chosen track to it as a sink once the renderer exists.
 */
package com.valsarel.app.ui

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.valsarel.app.AppViewModel
import com.valsarel.app.calls.CallPhase
import com.valsarel.app.calls.CallUi
import com.valsarel.app.ui.theme.Liber
import kotlinx.coroutines.delay
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Renders the screen again on every new CallUi; the ui fields decide layout and labels, and calls
 * supplies the tracks and actions.
 */
@Composable
fun CallScreen(model: AppViewModel, ui: CallUi) {
    val calls = model.calls
    // A full-screen call takes over; back does NOT exit the whole app mid-call.
    BackHandler { }

    // Only the exact kind "VIDEO" gets the video layout; any other value is treated as voice.
    val isVideo = ui.kind == "VIDEO"

    // Call duration ticker (only meaningful once connected).
    var seconds by remember { mutableStateOf(0L) }
    // Restarts whenever connectedAt changes. While it is non-null, it recomputes whole elapsed
    // seconds about once a second, so a connectedAt 65 000 ms in the past gives 65. If it becomes
    // null the loop never runs, and seconds keeps its last value.
    LaunchedEffect(ui.connectedAt) {
        while (ui.connectedAt != null) {
            seconds = (System.currentTimeMillis() - ui.connectedAt!!) / 1000
            delay(1000)
        }
    }

    // Answers only when none of the returned permission results is a denial; otherwise it shows a
    // toast naming the microphone, plus the camera for video calls.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        if (res.values.all { it }) calls.answer() else model.setToast("Allow microphone" + (if (isVideo) " and camera" else "") + " to answer")
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0A0307))
            .clickable(enabled = false) {},
    ) {
        // Which feed is "full screen" vs PiP. Remote is primary by default; tapping
        // the PiP (or it being the only feed) swaps them. Local-only feed always shown.
        var swapped by remember { mutableStateOf(false) }
        // Both feeds count as live only for a video call with both tracks present and the local
        // camera on; only then can the user swap them.
        val bothLive = isVideo && calls.remoteVideo != null && calls.localVideo != null && ui.cameraOn
        // Covers the moment before the remote track arrives: the user's own camera is the only
        // feed, and the call has not ended.
        val localOnly = isVideo && calls.remoteVideo == null && calls.localVideo != null && ui.cameraOn && ui.phase != CallPhase.ENDED
        // Example: remote null, local present, camera on, phase CONNECTING gives localOnly true,
        // so effectiveSwap is true even with swapped false and the local feed fills the screen.
        val effectiveSwap = (swapped && bothLive) || localOnly
        val primary = if (effectiveSwap) calls.localVideo else calls.remoteVideo
        // The tile shows nothing in local-only mode; swapped shows the remote feed; otherwise it
        // shows the local feed only while the camera is on.
        val pip = if (localOnly) null else if (effectiveSwap) calls.remoteVideo else if (ui.cameraOn) calls.localVideo else null

        // Full-screen video (or gradient backdrop for voice / no feed yet).
        if (isVideo && primary != null) {
            // Mirrors only when the local feed is the full-screen one, so the user's own image
            // appears mirrored and the remote one does not.
            VideoView(track = primary, egl = calls.egl, mirror = effectiveSwap, modifier = Modifier.fillMaxSize())
        } else {
            // Used for voice calls and for video calls whose chosen primary track is still null.
            Box(modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF1C2B4A), Color(0xFF0A0F1A)))))
        }

        // Picture-in-picture tile, top-right; tap to swap which feed is full-screen.
        if (isVideo && pip != null && ui.phase != CallPhase.ENDED) {
            // Fixed 110×160 dp tile in the top-right corner, below the status bar, with rounded
            // clipping.
            Box(
                modifier = Modifier
                    .statusBarsPadding()
                    .padding(14.dp)
                    .size(width = 110.dp, height = 160.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .align(Alignment.TopEnd),
            ) {
                // Mirror is the opposite of the primary's, because the tile holds whichever feed
                // is not full-screen. overlay = true makes this surface draw above the full-screen
                // surface.
                VideoView(track = pip, egl = calls.egl, mirror = !effectiveSwap, modifier = Modifier.fillMaxSize(), overlay = true)
                // Transparent layer above the video surface that catches taps. It is clickable
                // only while both feeds are live, so a tap never toggles swapped when there is
                // nothing to swap.
                Box(
                    modifier = Modifier.fillMaxSize()
                        .clickable(enabled = bothLive) { swapped = !swapped },
                )
            }
        }

        // Overlay UI (peer info + controls) over the backdrop / video.
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Top peer block (only when there's no video feed covering the screen).
            if (!(isVideo && calls.remoteVideo != null && ui.phase == CallPhase.CONNECTED)) {
                // This avatar block is skipped only for a connected video call that has a remote
                // track, since video then covers the screen.
                Spacer(Modifier.height(60.dp))
                // Falls back to "?" and "SINGLE" when there is no peer, at size 120.
                Avatar(ui.peer?.handle ?: "?", ui.peer?.kind ?: "SINGLE", 120, img(model, ui.peer?.avatarUrl))
                Spacer(Modifier.height(16.dp))
            }
            Text(ui.peer?.handle?.uppercase() ?: "Vyorify call", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Text(
                text = when (ui.phase) {
                    CallPhase.INCOMING -> if (isVideo) "Incoming video call…" else "Incoming voice call…"
                    CallPhase.OUTGOING -> "Calling…"
                    CallPhase.CONNECTING -> "Connecting…"
                    // Minutes are not wrapped into hours: 125 s shows "2:05" and 3725 s shows
                    // "62:05".
                    CallPhase.CONNECTED -> "%d:%02d".format(seconds / 60, seconds % 60)
                    CallPhase.ENDED -> ui.endedText ?: "Call ended"
                },
                color = Color(0xFFB0B3B8),
            )

            // Takes up the free height so the controls below sit at the bottom.
            Spacer(Modifier.weight(1f))

            // INCOMING shows decline/answer, ENDED shows no controls, and OUTGOING, CONNECTING and
            // CONNECTED share the in-call control set.
            when (ui.phase) {
                CallPhase.INCOMING -> Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                    CallButton(Icons.Filled.CallEnd, "Decline", Liber.badge) { calls.decline() }
                    CallButton(if (isVideo) Icons.Filled.Videocam else Icons.Filled.Call, "Answer", Liber.online) {
                        // If the permissions for this call kind are already held, it answers at
                        // once. Otherwise it asks for RECORD_AUDIO, plus CAMERA for video, and the
                        // answer then happens in the launcher callback.
                        if (calls.hasPermissions(ui.kind)) calls.answer()
                        else permLauncher.launch(if (isVideo) arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA) else arrayOf(Manifest.permission.RECORD_AUDIO))
                    }
                }
                CallPhase.ENDED -> { }
                else -> Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(18.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                        // Drawn highlighted while muted; both the icon and the label flip with the
                        // mute state.
                        SmallCallButton(if (ui.muted) Icons.Filled.MicOff else Icons.Filled.Mic, if (ui.muted) "Unmute" else "Mute", active = ui.muted) { calls.toggleMute() }
                        SmallCallButton(Icons.Filled.VolumeUp, "Speaker", active = ui.speaker) { calls.toggleSpeaker() }
                        if (isVideo) {
                            // Highlighted while the camera is off, the opposite sense of the icon
                            // choice.
                            SmallCallButton(if (ui.cameraOn) Icons.Filled.Videocam else Icons.Filled.VideocamOff, "Camera", active = !ui.cameraOn) { calls.toggleCamera() }
                            // Never highlighted; it only triggers a camera switch.
                            SmallCallButton(Icons.Filled.Cameraswitch, "Flip", active = false) { calls.switchCamera() }
                        }
                    }
                    if (isVideo) {
                        // Face-blur toggle for my own camera feed.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                if (ui.faceBlur) "🛡 My face is blurred" else "My face is visible",
                                color = Color.White,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Spacer(Modifier.width(10.dp))
                            // Ignores the new checked value and always toggles; the switch then
                            // shows whatever ui.faceBlur reports on the next snapshot.
                            Switch(checked = ui.faceBlur, onCheckedChange = { calls.toggleFaceBlur() })
                        }
                    }
                    // Shown in every phase that has in-call controls, including OUTGOING, so a
                    // ring can be cancelled.
                    CallButton(Icons.Filled.CallEnd, "End", Liber.badge) { calls.hangUp() }
                }
            }
            Spacer(Modifier.height(24.dp))
            // Fixed footer text under the controls in every phase.
            Text("Peer-to-peer · screenshots blocked", color = Color(0xFFB0B3B8), style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Large 72 dp circular action filled with the given colour; the label is both the content
 * description and the caption.
 */
@Composable
private fun CallButton(icon: ImageVector, label: String, color: Color, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier.size(72.dp).clip(CircleShape).background(color).clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, label, modifier = Modifier.size(34.dp), tint = Color.White) }
        Text(label, color = Color.White, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 6.dp))
    }
}

/**
 * 56 dp toggle-style button: active inverts it to a white fill with a black icon, inactive is a
 * faint white fill with a white icon.
 */
@Composable
private fun SmallCallButton(icon: ImageVector, label: String, active: Boolean, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier.size(56.dp).clip(CircleShape)
                .background(if (active) Color.White else Color.White.copy(alpha = 0.15f))
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, label, tint = if (active) Color.Black else Color.White) }
        Text(label, color = Color(0xFFB0B3B8), style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 4.dp))
    }
}

/** Renders a WebRTC video track via SurfaceViewRenderer. */
@Composable
fun VideoView(
    track: org.webrtc.VideoTrack?, egl: EglBase, mirror: Boolean,
    modifier: Modifier, overlay: Boolean = false,
) {
    // Holds the created renderer in state, so the recomposition that follows creation gives the
    // DisposableEffect below a non-null renderer to attach to.
    val holder = remember { mutableStateOf<SurfaceViewRenderer?>(null) }
    androidx.compose.ui.viewinterop.AndroidView(
        factory = { ctx ->
            SurfaceViewRenderer(ctx).apply {
                // Uses the shared EGL context from the caller; the renderer must be initialised
                // before any frames are sent to it.
                init(egl.eglBaseContext, null)
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                // Fills the view and crops to the aspect ratio, scaling in hardware.
                setEnableHardwareScaler(true)
                setMirror(mirror)
                // Z-order is set only at creation; a later overlay change does not affect an
                // existing renderer.
                if (overlay) setZOrderMediaOverlay(true)
                holder.value = this
            }
        },
        modifier = modifier,
        update = { it.setMirror(mirror) },
        onRelease = { it.release() },
    )
    val r = holder.value
    // Keyed on both track and renderer. When either changes, the old sink is removed in onDispose
    // before the new pairing is added. Any exception thrown by addSink or removeSink is caught and
    // dropped.
    DisposableEffect(track, r) {
        if (track != null && r != null) runCatching { track.addSink(r) }
        onDispose { if (track != null && r != null) runCatching { track.removeSink(r) } }
    }
}
