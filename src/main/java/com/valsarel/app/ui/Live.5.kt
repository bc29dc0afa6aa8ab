package com.valsarel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.LiveItem
import com.valsarel.app.live.LiveViewer
import com.valsarel.app.live.retry
import com.valsarel.app.ui.theme.Liber
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

@Composable
fun LiveWatchScreen(vm: AppViewModel, liveId: String, open: (Route) -> Unit, onBack: () -> Unit) {
  val room = remember { LiveRoom() }

  val host = LocalView.current
  val context = LocalContext.current
  var live by remember { mutableStateOf<LiveItem?>(null) }
  var track by remember { mutableStateOf<VideoTrack?>(null) }
  val ice = remember { mutableStateOf<PeerConnection.IceConnectionState?>(null) }
  var failure by remember { mutableStateOf<String?>(null) }
  val viewer =
      remember {
        // Both callbacks write their Compose state through runOnUi(host) rather than assigning it
        // directly.
        LiveViewer(
            context, vm.calls.egl, vm.api.http,
            { t -> runOnUi(host) { track = t } }, { s -> runOnUi(host) { ice.value = s } })
      }

  // Fetch the item (revealing the watch URL) and connect, retrying up to three times.
  LaunchedEffect(liveId) {
    try {
      val item = vm.api.live(liveId)
      live = item
      room.comments.addAll(item.comments)
      room.viewers = item.viewers
      // A finished live or one without a watch URL is marked ended without connecting. The
      // comments and viewer count loaded above are still kept in the room.
      if (!item.live || item.whepUrl == null) {
        room.ended = true
        return@LaunchedEffect
      }
      // Only viewers of someone else's live join; the author's count comes from the fetched item
      // alone.
      if (!item.mine) room.viewers = vm.api.liveJoin(liveId).viewers
      // whepUrl was checked for null above. Each of the three attempts reconnects the same viewer.
      retry(3) { viewer.connect(item.whepUrl!!) }
    } catch (e: ApiException) {
      failure = e.message
    } catch (_: Exception) {
      failure = "Could not connect to the live. Check your internet."
    }
  }
  // Heartbeat the viewer count every 15 seconds while watching someone else's live.
  val isMine = live?.mine
  // Keyed on isMine so the loop restarts once the item loads. On the first run live is still null
  // and the effect returns; when live arrives, isMine changes from null to true or false and the
  // effect runs again.
  LaunchedEffect(liveId, isMine) {
    if (live == null) return@LaunchedEffect
    if (live?.mine == true) return@LaunchedEffect
    while (true) {
      delay(15_000)
      // Errors are swallowed so one failed heartbeat does not end the loop. The count keeps its
      // last value until a later call succeeds.
      try { room.viewers = vm.api.liveJoin(liveId).viewers } catch (_: Throwable) {}
    }
  }
  // Live comments, hearts and the end signal.
  LiveEvents(vm, liveId, room)
  // Keep the screen on while watching; release the viewer and leave the live on dispose.
  DisposableEffect(Unit) {
    host.keepScreenOn = true
    onDispose {
      host.keepScreenOn = false
      viewer.close()
      // Launched in vm.api.scope rather than a composition scope, because this composition is
      // being disposed. Errors are ignored since nothing on this screen can show them any more.
      vm.api.scope.launch { try { vm.api.liveLeave(liveId) } catch (_: Throwable) {} }
    }
  }

  Box(Modifier.fillMaxSize().background(Color.Black).imePadding()) {
    // Precedence: ended, then failure, then video, then the spinner while connecting.
    if (room.ended) {
      Column(Modifier.align(Alignment.Center).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("This live has ended", color = Color.White, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(12.dp))
        GhostButton("Back", color = Liber.rose, onClick = onBack)
      }
    } else if (failure != null) {
      Text(failure!!, color = Color.White, modifier = Modifier.align(Alignment.Center).padding(24.dp))
    } else if (track != null) {
      track?.let { VideoView(it, vm.calls.egl, false, Modifier.fillMaxSize()) }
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
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable { open.openProfile(author) }) {
          Avatar(author.handle, author.kind, 36, img(vm, author.avatarUrl))
          Spacer(Modifier.width(8.dp))
          Column {
            Text(shown(author.handle, author.names, author.verifiedCouple), color = Color.White, fontWeight = FontWeight.Bold)
            live?.title?.let { Text(it, color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodySmall, maxLines = 1) }
          }
        }
      }
      Spacer(Modifier.weight(1f))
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
        // A FAILED ICE state only adds this banner; the last video track stays on screen.
        if (ice.value == PeerConnection.IceConnectionState.FAILED) {
          Banner("Connection dropped – check your internet.", Liber.warn)
        }
        CommentsOverlay(vm, room, Modifier.padding(horizontal = 12.dp).fillMaxWidth().widthIn(max = 600.dp))
        CommentBar(vm, liveId, room, true)
      }
    }
  }
}
