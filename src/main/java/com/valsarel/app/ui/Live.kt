/*
 * Renders the live-video screens: a polled "Live now" carousel, a broadcaster screen and a viewer
 * screen. The broadcaster path asks for camera and microphone, then starts a LivePublisher whose
 * callbacks report face protection and ICE state. Once start sets liveId, the on-air UI, event
 * collection and a viewer-count beat begin; endLive clears liveId before stopping the publisher
 * and telling the server. The viewer path loads the live item, seeds a LiveRoom with its comments
 * and count, joins unless the live is the caller's own, then connects a LiveViewer with retries.
 * Each screen keeps its own LiveRoom, which LiveEvents and the polling loops fill and which
 * CommentsOverlay, Hearts and the top bar read; WebRTC callbacks reach Compose state only through
 * View.post.
 */
package com.valsarel.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FlipCameraAndroid
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewModelScope
import coil.compose.AsyncImage
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.LiveCommentItem
import com.valsarel.app.data.LiveItem
import com.valsarel.app.data.MiniProfile
import com.valsarel.app.live.LivePublisher
import com.valsarel.app.live.LiveViewer
import com.valsarel.app.live.retry
import com.valsarel.app.ui.theme.Liber
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

/**
 * Shared red for the LIVE chip, the carousel avatar ring, the End live button and the heart icon
 * tint.
 */
val LiveRed = Color(0xFFE41E3F)
/**
 * Fill colour painted inside the carousel avatar circle, beneath its two borders.
 */
private val FlameEnd = Liber.roseDeep

/** LIVE chip. */
@Composable fun LiveBadge(modifier: Modifier = Modifier) {
    // Clip comes before background so the red fill takes the rounded shape, and padding comes
    // after it so the text sits inside the red area.
    Text("LIVE", fontSize = 11.sp, fontWeight = FontWeight.Bold,
        color = Color.White,
        modifier = modifier.clip(RoundedCornerShape(4.dp))
            .background(LiveRed).padding(horizontal = 6.dp, vertical = 2.dp))
}

/**
 * "Live now" carousel. Polls the live list every 30s, keeps the last list when a
 * poll fails, and self-hides — no empty header — whenever nothing is on air.
 */
@Composable fun LiveNowRow(vm: AppViewModel, open: (Route) -> Unit) {
    // Starts empty, so the row draws nothing until the first successful poll returns at least one
    // live.
    var lives by remember { mutableStateOf<List<LiveItem>>(emptyList()) }
    LaunchedEffect(Unit) {
        // The fetch runs before the delay, so the first request goes out at once; the loop ends
        // only when the effect is cancelled as the row leaves composition.
        while (true) { lives = runCatching { vm.api.liveList() }.getOrDefault(lives); delay(30_000) }
    }
    if (lives.isEmpty()) return
    Column(Modifier.fillMaxWidth().background(Liber.surface).padding(vertical = 10.dp)) {
        Text("Live now", style = MaterialTheme.typography.titleMedium, color = Liber.text,
            fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 14.dp))
        Spacer(Modifier.height(8.dp))
        LazyRow(
            contentPadding = PaddingValues(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Keying by id keeps each item's slot tied to the same live when a later poll
            // reorders, adds or drops entries.
            items(lives, key = { it.id }) { l ->
                val name = l.profile?.let { shown(it.handle, it.names, it.verifiedCouple) }.orEmpty()
                // A null image result switches the circle from the photo to the first-letter
                // fallback.
                val avatar = img(vm, l.profile?.avatarUrl)
                Column(
                    Modifier.width(82.dp).clickable(onClick = LiveWatchClick(open, l)),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(contentAlignment = Alignment.BottomCenter) {
                        // The first clip and background draw the outer circle and its borders;
                        // padding(3.dp) then insets a second clipped circle, so the avatar sits
                        // inside that ring.
                        Box(
                            Modifier.padding(top = 4.dp).size(72.dp).clip(CircleShape)
                                .background(FlameEnd).border(3.dp, Liber.bg, CircleShape)
                                .border(2.dp, LiveRed, CircleShape).padding(3.dp)
                                .clip(CircleShape).background(Liber.surface),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The display name doubles as the image's content description; without
                            // an image the first character is uppercased, e.g. "ana" gives "A".
                            if (avatar != null) AsyncImage(avatar, name,
                                modifier = Modifier.fillMaxSize().clip(CircleShape),
                                contentScale = ContentScale.Crop)
                            else Text(name.firstOrNull()?.uppercase() ?: "?",
                                color = Liber.text, fontWeight = FontWeight.Bold,
                                fontSize = MaterialTheme.typography.titleMedium.fontSize)
                        }
                        // The outer Box aligns children to BottomCenter, so this 22dp bottom
                        // padding raises the chip onto the lower part of the 72dp circle.
                        LiveBadge(modifier = Modifier.padding(bottom = 22.dp))
                    }
                    // Fixed at 76dp inside the 82dp column so long names end in an ellipsis
                    // instead of widening the item.
                    Text(name, color = Liber.text, style = MaterialTheme.typography.bodySmall,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 2.dp).width(76.dp))
                }
            }
        }
    }
}

/** Whether the camera and microphone may be used; turns true once the user allows them. */
@Composable
internal fun cameraAndMicGranted(): Boolean {
    val ctx = LocalContext.current
    // Camera + mic permissions.
    var granted by remember {
        // Computed once when the state is first remembered: true only if both CAMERA and
        // RECORD_AUDIO are already granted.
        mutableStateOf(
            listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).all {
                ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED
            }
        )
    }
    val ask = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { r -> granted = r.values.all { v -> v } }
    // Keyed on Unit, so the prompt is shown at most once each time this enters composition; after
    // a denial it is not asked again until then.
    LaunchedEffect(Unit) {
        if (!granted) ask.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
    }
    return granted
}

/**
 * Broadcaster screen: shows the camera preview and a title field, starts a live, then shows the
 * clock, viewer count, comments and end controls until the user leaves.
 */
@Composable
fun GoLiveScreen(vm: AppViewModel, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // One room per screen instance; the events collector and the beat loop write to it, and the
    // overlay, hearts and top bar read it.
    val room = remember { LiveRoom() }

    // Read on every composition, so when the grant flips to true, the camera effect keyed on it
    // below runs again.
    val granted = cameraAndMicGranted()

    // Starts true, so the badge shows the whole-frame warning until the publisher first reports
    // otherwise.
    var protecting by remember { mutableStateOf(true) }
    var faceCount by remember { mutableIntStateOf(0) }
    var iceState by remember { mutableStateOf<PeerConnection.IceConnectionState?>(null) }
    var preview by remember { mutableStateOf<VideoTrack?>(null) } // pixelated preview
    val title = remember { mutableStateOf("") }
    // Null during setup and again after end; it switches the UI between setup and on-air mode and
    // keys the event collection and beat loop.
    val liveId = remember { mutableStateOf<String?>(null) }
    // Zero means no start time is known yet, and the clock then shows an empty string.
    val startedAt = remember { mutableStateOf(0L) }
    val starting = remember { mutableStateOf(false) }
    var tick by remember { mutableIntStateOf(0) } // drives the elapsed clock

    // The level and dark lambdas read vm.me on every call, so profile changes are picked up; with
    // no profile, level is "LIGHT" and darkness 40 becomes 0.4f, e.g. 75 becomes 0.75f.
    val publisher = remember {
        LivePublisher(
            ctx, vm.calls.egl, vm.api.http,
            level = { vm.me?.pixelLevel ?: "LIGHT" },
            dark = { (vm.me?.faceDarkness ?: 40) / 100f },
            onProtect = { g, n -> view.post { protecting = g; faceCount = n } },
            onState = { st -> view.post { iceState = st } },
        )
    }

    // Keep the screen on and start the camera once we have permission; leaving stops the camera
    // and ends a live that is still on.
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        goLiveDisposable(view, publisher, liveId, vm)
    }
    // Runs again when granted changes; an exception from startCamera or from reading its preview
    // shows a toast and leaves preview null, which keeps Go Live disabled.
    LaunchedEffect(granted) {
        if (granted) runCatching {
            publisher.startCamera()
            preview = publisher.preview
        }.onFailure { vm.setToast("Camera not available") }
    }

    // Passing null during setup means no events are collected until a live id exists.
    LiveEvents(vm, liveId.value, room)

    // Viewers + liveness beat; plus a 1s tick so the elapsed clock re-renders.
    LaunchedEffect(liveId.value) {
        val id = liveId.value ?: return@LaunchedEffect
        while (true) {
            // A failed beat keeps the previous viewer count on screen.
            runCatching { room.viewers = vm.api.liveBeat(id).viewers }
            repeat(10) { delay(1_000); tick++ }
        }
    }

    // Reads liveId at the moment of the tap, not when the screen was composed.
    fun end() = endLive(publisher, vm, onBack, liveId)

    fun go() {
        // Blocks double taps while a start request is in flight; start clears the flag after both
        // success and failure.
        if (starting.value) return
        starting.value = true
        // start gets the MutableState holders themselves, not their current values; liveId,
        // startedAt and starting are all read back from these holders by this screen.
        scope.launch { start(vm, title, publisher, liveId, startedAt, starting) }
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
            // Back goes through the same end() as the End live button, so an on-air live is closed
            // on this path too.
            IconButton(onClick = { end() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "End", tint = Color.White)
            }
            if (liveId.value != null) {
                LiveBadge()
                Spacer(Modifier.width(8.dp))
                // Reading tick inside also makes this composable depend on it, so the text
                // recomposes every second; e.g. a start 125 seconds ago shows "2:05".
                val elapsedText = if (startedAt.value > 0L) elapsed(startedAt.value).also { tick } else ""
                Text(elapsedText, color = Color.White)
                Spacer(Modifier.width(12.dp))
                Icon(Icons.Filled.Visibility, contentDescription = null, Modifier.size(18.dp), tint = Color.White)
                Spacer(Modifier.width(4.dp))
                Text(room.viewers.toString(), color = Color.White)
            } else {
                Text("Go live", color = Color.White, style = MaterialTheme.typography.titleLarge)
            }
            Spacer(Modifier.weight(1f))
            // The flip button stays shown both before and during the live.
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
            // The title field and Go Live button only exist before a live id is set; afterwards
            // this area holds comments and the end control.
            if (liveId.value == null) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    val liveTextStyle = MaterialTheme.typography.titleMedium.copy(color = Color.White)
                    BasicTextField(
                        value = title.value,
                        onValueChange = { title.value = it.take(120) },
                        textStyle = liveTextStyle,
                        singleLine = true,
                        cursorBrush = SolidColor(Color.White),
                        decorationBox = { inner ->
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 6.dp),
                            ) {
                                // Placeholder drawn under the inner field while the title is
                                // empty.
                                if (title.value.isEmpty()) Text("Describe your live…", color = Color.White.copy(alpha = 0.7f))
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
                        text = if (starting.value) "Starting…" else "Go Live",
                        enabled = granted && preview != null && !starting.value,
                        onClick = { go() },
                    )
                }
            } else {
                CommentsOverlay(vm, room, Modifier.padding(horizontal = 12.dp).fillMaxWidth())
                // FAILED and DISCONNECTED both raise the banner here, whereas the viewer screen
                // reacts only to FAILED.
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

// Stops publishing; if a live id was set, tells the server the broadcast ended before calling onExit.
private fun endLive(
    publisher: LivePublisher,
    model: AppViewModel,
    onExit: () -> Unit,
    liveId: MutableState<String?>,
) {
    val id = liveId.value
    // Clearing the id first flips the UI back to setup, cancels the effects keyed on it, and makes
    // a second tap take the else branch.
    liveId.value = null
    publisher.stop()
    if (id != null) {
        // onExit is passed as onOk, so it runs after the end request instead of right away.
        model.run(onOk = onExit) { model.api.liveEnd(id) }
    } else {
        onExit()
    }
}

/**
 * Viewer screen: loads one live, plays its video, and shows the author, viewer count, comments, a
 * composer and the ended or failure states.
 */
@Composable
fun LiveWatchScreen(vm: AppViewModel, liveId: String, open: (Route) -> Unit, onBack: () -> Unit) {
  val room = remember { LiveRoom() }

  val host = LocalView.current
  val context = LocalContext.current
  var live by remember { mutableStateOf<LiveItem?>(null) }
  val track = remember { mutableStateOf<VideoTrack?>(null) }
  val ice = remember { mutableStateOf<PeerConnection.IceConnectionState?>(null) }
  var failure by remember { mutableStateOf<String?>(null) }
  val viewer =
      remember {
        // Both callbacks write their Compose state through the host view's queue rather than
        // assigning it directly.
        LiveViewer(
            context, vm.calls.egl, vm.api.http,
            { t -> onVideoTrack(host, track, t) }, { s -> onIceState(host, ice, s) })
      }

  // Fetch the item (revealing the watch URL) and connect, retrying up to three times.
  LaunchedEffect(liveId) {
    try {
      // Any throw here skips the rest of the block, so comments, viewers and connection stay unset
      // and the catch below sets failure.
      val item = vm.api.live(liveId)
      live = item
      // Seeds the list with the comments returned with the item, before events start adding to it.
      room.comments.addAll(item.comments)
      room.viewers = item.viewers
      // A live that is already over, or has no watch URL, is marked ended and no connection is
      // attempted.
      if (!item.live || item.whepUrl == null) {
        room.ended = true
        return@LaunchedEffect
      }
      // Joining is skipped for the caller's own live, so the count from the item stands.
      if (!item.mine) room.viewers = vm.api.liveJoin(liveId).viewers
      retry(3) { viewer.connect(item.whepUrl!!, item.iceServers) }
    } catch (e: ApiException) {
      failure = e.message
    } catch (_: Exception) {
      failure = "Could not connect to the live. Check your internet."
    }
  }
  // Heartbeat the viewer count every 15 seconds while watching someone else's live.
  val isMine = live?.mine
  LaunchedEffect(liveId, isMine) {
    // Before the item loads, and for the caller's own live, no heartbeat is sent.
    if (live == null) return@LaunchedEffect
    if (live?.mine == true) return@LaunchedEffect
    while (true) {
      // The delay comes first because the first join already happened while the item loaded.
      delay(15_000)
      // Failures are ignored, so the last known count stays on screen.
      try { room.viewers = vm.api.liveJoin(liveId).viewers } catch (_: Throwable) {}
    }
  }
  // Live comments, hearts and the end signal.
  LiveEvents(vm, liveId, room)
  // Keep the screen on while watching; release the viewer and leave the live on dispose.
  DisposableEffect(viewer) { LiveViewerDisposable(viewer) }
  DisposableEffect(Unit) {
    host.keepScreenOn = true
    onDispose {
      host.keepScreenOn = false
      // Launched in viewModelScope rather than a composition scope, because this composition is
      // being disposed. Errors are ignored since nothing on this screen can show them any more.
      vm.viewModelScope.launch { try { vm.api.liveLeave(liveId) } catch (_: Throwable) {} }
    }
  }

  Box(Modifier.fillMaxSize().background(Color.Black).imePadding()) {
    // Priority order: ended, then an error text, then video, then a spinner while connecting.
    if (room.ended) {
      Column(Modifier.align(Alignment.Center).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("This live has ended", color = Color.White, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(12.dp))
        GhostButton("Back", color = Liber.rose, onClick = onBack)
      }
    } else if (failure != null) {
      Text(failure!!, color = Color.White, modifier = Modifier.align(Alignment.Center).padding(24.dp))
    } else if (track.value != null) {
      track.value?.let { VideoView(it, vm.calls.egl, false, Modifier.fillMaxSize()) }
    } else {
      CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
    }

    // Top bar: author, live badge, viewers, close.
    Row(
        Modifier.fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.6f), Color.Transparent)))
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
      IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color.White) }
      val author = live?.profile
      if (author != null) {
        // Tapping the author's avatar or name opens their profile.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable { openProfile(open, author) }) {
          Avatar(author.handle, author.kind, 36, img(vm, author.avatarUrl))
          Spacer(Modifier.width(8.dp))
          Column {
            Text(shown(author.handle, author.names, author.verifiedCouple), color = Color.White, fontWeight = FontWeight.Bold)
            // The title is optional and limited to one line.
            live?.title?.let { Text(it, color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodySmall, maxLines = 1) }
          }
        }
      }
      Spacer(Modifier.weight(1f))
      // The LIVE chip and viewer count disappear once the room is marked ended.
      if (!room.ended) {
        LiveBadge()
        Spacer(Modifier.width(8.dp))
        Icon(Icons.Filled.Visibility, null, tint = Color.White, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(4.dp))
        Text("${room.viewers}", color = Color.White)
      }
    }

    // Floating hearts on the right side.
    Hearts(room.hearts, Modifier.align(Alignment.CenterEnd).padding(end = 24.dp))

    // Comments + composer.
    if (!room.ended) {
      Column(
          Modifier.align(Alignment.BottomCenter)
              .fillMaxWidth()
              .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.7f))))
      ) {
        // Only FAILED raises this banner; DISCONNECTED does not.
        if (ice.value == PeerConnection.IceConnectionState.FAILED) {
          Banner("Connection dropped – check your internet.", Liber.warn)
        }
        CommentsOverlay(vm, room, Modifier.padding(horizontal = 12.dp).fillMaxWidth().widthIn(max = 600.dp))
        CommentBar(vm, liveId, room, true)
      }
    }
  }
}

/**
 * Comment composer with a send button and an optional heart button; each bar keeps its own draft
 * and coroutine scope.
 */
@Composable
private fun CommentBar(model: AppViewModel, liveId: String, room: LiveRoom, hostInvited: Boolean) {
    var draft by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    fun send() {
        // Input is trimmed, and a blank draft sends nothing.
        val text = draft.trim()
        if (text.isEmpty()) return
        // The field is cleared before the request starts, so the trimmed text is what gets sent.
        draft = ""
        scope.launch { sendComment(room, model, liveId, text) }
    }

    fun burst() {
        // The local count rises first, so the heart pulse plays without waiting for the server; a
        // failed request is not rolled back.
        room.hearts += 1
        scope.launch { sendHeart(model, liveId) }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        BasicTextField(
            value = draft,
            // Comments are capped at 300 characters.
            onValueChange = { draft = it.take(300) },
            singleLine = true,
            textStyle = MaterialTheme.typography.bodyLarge.copy(color = Color.White),
            cursorBrush = SolidColor(Color.White),
            modifier = Modifier.weight(1f),
            decorationBox = { inner ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(22.dp))
                        .border(1.dp, Color.White.copy(alpha = 0.6f), RoundedCornerShape(22.dp))
                        .padding(horizontal = 14.dp, vertical = 10.dp)
                ) {
                    if (draft.isEmpty()) {
                        Text("Comment…", color = Color.White.copy(alpha = 0.7f))
                    }
                    inner()
                }
            }
        )
        IconButton(onClick = { send() }) { sendIcon() }
        // Hearts are only offered after the host has invited you.
        if (hostInvited) {
            IconButton(onClick = { burst() }) { heartIcon() }
        }
    }
}

private fun elapsed(start: Long): String {
    // Whole seconds since start; coerceAtLeast(0) turns a start time in the future into 0.
    val s = ((System.currentTimeMillis() - start) / 1000).coerceAtLeast(0)
    val m = s / 60
    // Minutes are not wrapped into hours: 3,725,000 ms gives s = 3725, m = 62 and "62:05".
    return "%d:%02d".format(m, s % 60)
}

/** Sends a comment; it shows at once, and the live event that echoes it is then passed over by its id. */
private suspend fun sendComment(room: LiveRoom, model: AppViewModel, liveId: String, text: String) {
    try {
        val c = model.api.liveComment(liveId, text)
        // Also covers the case where the event copy arrived first: the returned comment is added
        // only if no entry has its id yet.
        if (room.comments.none { it.id == c.id }) room.comments.add(c)
    } catch (e: ApiException) {
        // Only ApiException becomes a toast; other exceptions are not caught here.
        model.setToast(e.message)
    }
}

private suspend fun sendHeart(model: AppViewModel, liveId: String) {
    try {
        // The local heart count is already raised before this request, and this call changes no
        // local state.
        model.api.liveReact(liveId)
    } catch (e: ApiException) {
        model.setToast(e.message)
    }
}

@Composable
private fun sendIcon() = Icon(Icons.AutoMirrored.Filled.Send, "Send comment", tint = Color.White)

@Composable
private fun heartIcon() = Icon(Icons.Filled.Favorite, "Send a heart", tint = LiveRed)

/** One comment over the video: who wrote it, then what. */
@Composable
fun LiveCommentRow(vm: AppViewModel, c: LiveCommentItem) {
    Row(verticalAlignment = Alignment.Top) {
        // 28dp avatar, smaller than the 36dp author avatar in the viewer's top bar.
        Avatar(c.profile.handle, c.profile.kind, 28, img(vm, c.profile.avatarUrl))
        Spacer(Modifier.width(8.dp))
        Column {
            Text(shown(c.profile.handle, c.profile.names, c.profile.verifiedCouple), color = Color.White,
                fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
            Text(c.text, color = Color.White)
        }
    }
}

/** Collects live events for [liveId] into [room] while the id stays the same. */
@Composable
private fun LiveEvents(vm: AppViewModel, liveId: String?, room: LiveRoom) {
    LaunchedEffect(liveId) {
        // A new liveId cancels the previous collection, so events for an old id stop there. A null
        // id collects nothing.
        if (liveId == null) return@LaunchedEffect
        // collect suspends until the effect is cancelled by a new id or by leaving composition.
        vm.live.events.collect(LiveEventsCollector(liveId, room, vm))
    }
}

/** Comment list that scrolls to the newest comment whenever one arrives. */
@Composable
private fun CommentsOverlay(vm: AppViewModel, room: LiveRoom, modifier: Modifier) {
    val listState = rememberLazyListState()
    // Keyed on the size, so every added comment scrolls to the last index, e.g. size 5 goes to
    // index 4; an empty list is skipped because index -1 is invalid.
    LaunchedEffect(room.comments.size) {
        if (room.comments.isNotEmpty()) {
            listState.animateScrollToItem(room.comments.size - 1)
        }
    }
    LazyColumn(
        modifier = modifier.heightIn(max = 220.dp),
        state = listState,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Stable id keys keep rows in place as new comments are appended.
        items(room.comments, key = { it.id }) { comment ->
            LiveCommentRow(vm, comment)
        }
    }
}

/** Plays a simple heart pulse whenever [count] changes to a positive value. */
@Composable
private fun Hearts(count: Int, modifier: Modifier) {
    var visible by remember { mutableStateOf(false) }
    // A new count cancels the running effect, so rapid taps restart the timer and the heart stays
    // until 900ms after the last tap; an initial count of 0 shows nothing.
    LaunchedEffect(count) {
        if (count > 0) {
            visible = true
            delay(900)
            visible = false
        }
    }
    if (visible) {
        Text("\u2764\ufe0f", modifier = modifier, fontSize = 40.sp)
    }
}

// Small helpers for the live screens that write values held in compose state from the view
// callbacks that post them.

private fun setWatchTrack(state: MutableState<VideoTrack?>, track: VideoTrack?) { state.value = track }

/**
 * Plain setter that writes a new ICE state into the watch screen's state holder.
 */
private fun setWatchIceState(state: MutableState<PeerConnection.IceConnectionState?>, st: PeerConnection.IceConnectionState?) { state.value = st }

// -- view / navigation helpers --
private fun postTrack(track: VideoTrack?, state: MutableState<VideoTrack?>) = setWatchTrack(state, track)

/**
 * The write is posted to the view's message queue, so it runs on the main thread whichever thread
 * the WebRTC callback comes from.
 */
internal fun onVideoTrack(view: View, state: MutableState<VideoTrack?>, track: VideoTrack) { view.post { postTrack(track, state) } }

private fun postIceState(s: PeerConnection.IceConnectionState?, state: MutableState<PeerConnection.IceConnectionState?>) = setWatchIceState(state, s)

/**
 * Same pattern as onVideoTrack, but for ICE state changes.
 */
private fun onIceState(view: View, state: MutableState<PeerConnection.IceConnectionState?>, s: PeerConnection.IceConnectionState) { view.post { postIceState(s, state) } }

/**
 * Only the author's handle goes into the route; the rest of the profile is not passed on.
 */
private fun openProfile(onNavigate: (Route) -> Unit, author: MiniProfile) = onNavigate(Route.Profile(author.handle))
