package com.valsarel.app.ui

import android.Manifest
import android.content.pm.PackageManager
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.FlipCameraAndroid
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewModelScope
import com.valsarel.app.AppViewModel
import com.valsarel.app.live.LivePublisher
import com.valsarel.app.ui.theme.Liber
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

private val LiveRed = Color(0xFFE41E3F)

@Composable
fun GoLiveScreen(vm: AppViewModel, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val room = remember { LiveRoom() }

    // Camera + mic permissions.
    var granted by remember {
        mutableStateOf(
            listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).all {
                ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED
            }
        )
    }
    val ask = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { r -> granted = r.values.all { v -> v } }
    LaunchedEffect(Unit) {
        // Asks only once, on first composition, and only if a permission is still missing.
        if (!granted) ask.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
    }

    // Starts true, so the badge reports full-frame pixelation until the first face callback
    // arrives.
    var protecting by remember { mutableStateOf(true) }
    var faceCount by remember { mutableIntStateOf(0) }
    var iceState by remember { mutableStateOf<PeerConnection.IceConnectionState?>(null) }
    var preview by remember { mutableStateOf<VideoTrack?>(null) } // pixelated preview
    var title by remember { mutableStateOf("") }
    var liveId by remember { mutableStateOf<String?>(null) }
    var startedAt by remember { mutableStateOf(0L) }
    var starting by remember { mutableStateOf(false) }
    var tick by remember { mutableIntStateOf(0) } // drives the elapsed clock

    val publisher = remember {
        LivePublisher(
            ctx, vm.calls.egl, vm.api.http,
            getPixelLevel = { vm.me?.pixelLevel ?: "LIGHT" },
            getStrength = { (vm.me?.faceDarkness ?: 40) / 100f },
            onFaces = { g, n -> view.post { protecting = g; faceCount = n } },
            onIce = { st -> view.post { iceState = st } },
        )
    }

    // Keep the screen on and start the camera once we have permission.
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        onDispose {
            view.keepScreenOn = false
            if (liveId != null) {
                // Runs in viewModelScope because the composition's own scope is cancelled on
                // dispose, which would drop the request.
                vm.viewModelScope.launch { runCatching { vm.api.endLive(liveId!!) } }
                vm.liveSessionEnded()
            }
            // Stopping also goes through viewModelScope, so it still finishes after the screen has
            // left composition.
            vm.viewModelScope.launch { publisher.stop() }
        }
    }
    // Keyed on granted, so the camera starts as soon as permission arrives, even after the first
    // launch.
    LaunchedEffect(granted) {
        if (granted) runCatching {
            publisher.startCamera()
            preview = publisher.preview
        }.onFailure { vm.setToast("Camera not available") }
    }

    LiveEvents(vm, liveId, room)

    // Viewers + liveness beat; plus a 1s tick so the elapsed clock re-renders.
    LaunchedEffect(liveId) {
        // Keyed on liveId, so this loop only runs while a live is on and is cancelled when end()
        // clears the id.
        val id = liveId ?: return@LaunchedEffect
        while (true) {
            // A failed beat is swallowed so the loop keeps running, and the last known viewer
            // count stays on screen.
            runCatching { room.viewers = vm.api.liveBeat(id).viewers }
            // Ten one-second steps between beats: the viewer count refreshes every 10 s while the
            // clock ticks every 1 s.
            repeat(10) { delay(1_000); tick++ }
        }
    }

    fun end() {
        val id = liveId
        // Cleared before ending so onDispose sees null and does not call endLive or
        // liveSessionEnded a second time.
        liveId = null
        if (id != null) {
            vm.viewModelScope.launch { runCatching { vm.api.endLive(id) } }
            vm.liveSessionEnded()
        }
        vm.viewModelScope.launch { publisher.stop() }
        onBack()
    }

    fun go() {
        // Blocks double taps while a start request is in flight; the flag is cleared after both
        // success and failure.
        if (starting) return
        starting = true
        scope.launch {
            runCatching {
                val resp = vm.api.goLive(title.trim())
                // The id and start time are stored before publishing, so the top bar switches to
                // the live view while the stream connects.
                liveId = resp.id
                startedAt = resp.startedAt
                vm.liveStarted(resp.id)
                publisher.publish(resp.id, resp.iceServers, resp.publishTicket, resp.whipUrl)
            }.onFailure { vm.setToast("Couldn't start the live – try again.") }
            starting = false
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black).imePadding()) {
        // Camera preview, or a hint while it isn't available.
        val track = preview
        if (track != null) {
            VideoView(track, vm.calls.egl, mirror = false, modifier = Modifier.fillMaxSize())
        } else {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    if (granted) "Starting camera…" else "Camera and microphone are needed to go live.",
                    color = Color.White,
                )
            }
        }

        // Top bar: back, live dot, elapsed clock, viewers, flip.
        Row(
            Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.6f), Color.Transparent)))
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { end() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "End", tint = Color.White)
            }
            if (liveId != null) {
                LiveBadge()
                Spacer(Modifier.width(8.dp))
                // Reading tick here makes this text depend on it, so the elapsed clock recomposes
                // every second even though startedAt does not change.
                val elapsedText = if (startedAt > 0L) elapsed(startedAt).also { tick } else ""
                Text(elapsedText, color = Color.White)
                Spacer(Modifier.width(12.dp))
                Icon(Icons.Filled.Visibility, contentDescription = null, Modifier.size(18.dp), tint = Color.White)
                Spacer(Modifier.width(4.dp))
                Text(room.viewers.toString(), color = Color.White)
            } else {
                Text("Go live", color = Color.White, style = MaterialTheme.typography.titleLarge)
            }
            Spacer(Modifier.weight(1f))
            IconButton(onClick = { publisher.switchCamera() }) {
                Icon(Icons.Filled.FlipCameraAndroid, contentDescription = "Flip", tint = Color.White)
            }
        }

        // Face-protection badge (on-device).
        val protectText = when {
            protecting -> "🛡 Protecting faces… the whole picture is pixelated"
            faceCount > 0 -> "🛡 $faceCount face(s) pixelated on your phone"
            else -> "🛡 Face protection on"
        }
        Text(
            protectText,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 64.dp)
                .clip(RoundedCornerShape(12.dp))
                .background((if (protecting) Liber.warn else Liber.ok).copy(alpha = 0.85f))
                .padding(horizontal = 10.dp, vertical = 4.dp),
            color = Color.White,
            style = MaterialTheme.typography.bodySmall,
        )

        // Floating hearts, right edge.
        Hearts(room.hearts, Modifier.align(Alignment.CenterEnd).padding(end = 24.dp))

        // Bottom: title setup before going live, then the comments stream.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.7f)))),
        ) {
            if (liveId == null) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    val liveTextStyle = MaterialTheme.typography.titleMedium.copy(color = Color.White)
                    BasicTextField(
                        value = title,
                        onValueChange = { title = it.take(120) },
                        textStyle = liveTextStyle,
                        singleLine = true,
                        cursorBrush = SolidColor(Color.White),
                        decorationBox = { inner ->
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 6.dp),
                            ) {
                                if (title.isEmpty()) Text("Describe your live…", color = Color.White.copy(alpha = 0.7f))
                                inner()
                            }
                        },
                    )
                    Text(
                        "Faces are pixelated on this phone before anything is sent. Friends get a notification.",
                        color = Color.White.copy(alpha = 0.8f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    PrimaryButton(
                        text = if (starting) "Starting…" else "Go Live",
                        enabled = granted && preview != null && !starting,
                        onClick = { go() },
                    )
                }
            } else {
                CommentsOverlay(vm, room, Modifier.padding(horizontal = 12.dp).fillMaxWidth())
                // The banner shows only for FAILED or DISCONNECTED; a null state before connecting
                // shows nothing.
                if (iceState == PeerConnection.IceConnectionState.FAILED ||
                    iceState == PeerConnection.IceConnectionState.DISCONNECTED
                ) {
                    Banner("Live connection dropped – check your internet.", Liber.warn)
                }
                Row(
                    Modifier.fillMaxWidth().padding(12.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        "End live",
                        modifier = Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .background(LiveRed)
                            .clickable { end() }
                            .padding(horizontal = 18.dp, vertical = 10.dp),
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}
