package com.valsarel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.valsarel.app.AppViewModel

const val REEL_MAX_MB = 200
const val REEL_MAX_SECONDS = 90

/** Vertical full-screen reels. */
@Composable
fun ReelsTab(
    vm: AppViewModel, open: (Route) -> Unit, profileId: String? = null,
    start: Int = 0, onBack: (() -> Unit)? = null
) {
    // When opened for a profile, use a fresh cache of that profile's reels;
    // otherwise keep the shared one.
    val cache = if (profileId == null) vm.cache.reels else remember { ReelsCache() }
    val reels = cache.reels
    val cursorState = remember { mutableStateOf(cache.cursor) }
    val cursor by cursorState
    // Starts true until the cache has loaded, so an empty list shows the spinner rather than "No
    // reels yet".
    val loadingState = remember { mutableStateOf(!cache.loaded) }
    val loading by loadingState

    var muted by remember { mutableStateOf(false) }
    var userPaused by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Load the first page unless the cache already holds one.
    LaunchedEffect(Unit) {
        if (cache.loaded) return@LaunchedEffect
        loadReels(scope, vm, profileId, reels, cache, loadingState, cursorState, true)
    }
    val imgNow = LocalImageNow.current
    // When LocalImageNow provides a value, no players are built, so playerState stays null and
    // pages show only their thumbnails.
    val players = if (imgNow != null) null else remember {
        ReelPlayers(
            ctx,
            vm.api.http
        )
    }
    val playerState = remember { mutableStateOf<ExoPlayer?>(null) }
    // Frees the players when the screen leaves composition. There is nothing to free when players
    // is null.
    DisposableEffect(Unit) { onDispose { players?.release() } }
    // Applies a mute toggle to the current player. show() also receives the volume, so a player
    // swapped in later starts at the same level.
    LaunchedEffect(muted) { playerState.value?.volume = if (muted) 0f else 1f }
    // Start on the cached page, or on the first one when opened for a profile.
    val pager = rememberPagerState(initialPage = if (profileId == null) cache.page else 0, pageCount = { reels.size })
    // Remember the page across navigation so returning lands on the same reel.
    LaunchedEffect(pager.currentPage) { cache.page = pager.currentPage }
    // Jump to the requested reel once enough reels are loaded.
    LaunchedEffect(reels.size > start) {
        // Keyed on whether enough reels are loaded, so it runs again only when that flips. For
        // example, start = 5 needs at least 6 reels. Start 0 is already the initial page.
        if (start > 0 && reels.size > start) pager.scrollToPage(start)
    }
    // The current and next reel media, so the player can prepare the next one
    // ahead of a swipe.
    val cur = reels.getOrNull(pager.currentPage)
    val nxt = reels.getOrNull(pager.currentPage + 1)
    val curMedia = cur?.media?.firstOrNull()
    val nextUrl = nxt?.media?.firstOrNull()?.let { it.hlsUrl ?: it.url }
    // On each page change play the current reel, and load more when three or
    // fewer reels remain.
    LaunchedEffect(cur?.id, nextUrl) {
        val url = (curMedia?.let { it.hlsUrl ?: it.url })
        // A newly shown reel starts unpaused
        userPaused = false
        // Every swipe swaps in the player for the current reel and prepares the next one
        players?.let { playerState.value = it.show(url?.let(vm.api::mediaUrl), nextUrl?.let(vm.api::mediaUrl), if (muted) 0f else 1f) }
        // Loads the next page when three or fewer reels are left: with 10 reels, reaching page 7
        // triggers it. A null cursor means no more pages, and the loading check stops a second
        // request while one is in flight.
        if (pager.currentPage >= reels.size - 3 && cursor != null && !loading) loadReels(
            scope,
            vm,
            profileId,
            reels,
            cache,
            loadingState,
            cursorState,
            false
        )
    }
    // Applies pause to whichever player is current. Because userPaused is reset on each page
    // change, a new reel starts playing.
    LaunchedEffect(userPaused) {
        playerState.value?.playWhenReady = !userPaused
    }
    // Video reels.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (reels.isEmpty()) {
            Column(
                Modifier.align(Alignment.Center).padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                if (loading) CircularProgressIndicator(color = Color.White)
                else {
                    Text(
                        "No reels yet",
                        color = Color.White,
                        style = MaterialTheme.typography.titleLarge
                    )
                    Text(
                        "Share a short video. Every face is pixelated before anyone sees it.",
                        color = Color(0xFFB0B3B8)
                    )
                    PrimaryButton("Create reel") { open(Route.CreateReel) }
                }
            }
        } else {
            VerticalPager(
                state = pager,
                modifier = Modifier.fillMaxSize(),
                beyondViewportPageCount = 1,
                key = { reels[it].id }) { i ->
                val r = reels[i]
                // Only the first media item of a reel is shown.
                val media = r.media.firstOrNull()
                val stillThumb = media?.thumbUrl
                Box(
                    Modifier.fillMaxSize().clickable { userPaused = !userPaused }) {
                    if (stillThumb != null) NetImage(
                        img(vm, stillThumb),
                        null,
                        Modifier.fillMaxSize(),
                        ContentScale.Fit
                    )
                    // Only the current page gets a PlayerView; the neighbour kept composed by
                    // beyondViewportPageCount shows its thumbnail until it becomes current.
                    if (i == pager.currentPage && playerState.value != null) AndroidView(
                        factory = {
                            PlayerView(it).apply {
                                useController = false
                                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                                // A transparent shutter lets the thumbnail underneath show until
                                // the first video frame is drawn.
                                setShutterBackgroundColor(android.graphics.Color.TRANSPARENT)
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        onRelease = { it.player = null },
                        update = { view ->
                            view.player = playerState.value
                        }
                    )
                    // Play icon while paused.
                    if (userPaused && i == pager.currentPage) {
                        Icon(
                            Icons.Filled.PlayArrow,
                            contentDescription = "Play",
                            tint = Color.White.copy(alpha = 0.85f),
                            modifier = Modifier.align(Alignment.Center).size(80.dp)
                        )
                    }
                    // Replaces the reel by id only if it is still in the list. An index of -1
                    // means it was already removed, and the update is dropped.
                    ReelOverlay(
                        vm, r, open,
                        { n ->
                            reels.indexOfFirst { it.id == n.id }.takeIf { it >= 0 }?.let { reels[it] = n }
                        },
                        {
                            // Removing a reel shrinks pageCount, and the pager moves to a
                            // remaining reel.
                            reels.removeAll { it.id == r.id }
                        })
                }
            }
        }
        Row(
            Modifier.fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = .55f), Color.Transparent)))
                .padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically
        ) {
            // Back button when a back action is given.
            if (onBack != null) IconButton(onClick = onBack) {
                Icon(
                    Icons.Filled.PlayArrow,
                    "Back",
                    tint = Color.White
                )
            }
            Text(
                "Reels", Modifier.weight(1f), color = Color.White,
                style = MaterialTheme.typography.titleLarge
            )
            IconButton(onClick = { muted = !muted }) {
                Icon(
                    if (muted) Icons.Filled.VolumeOff else Icons.Filled.VolumeUp,
                    if (muted) "Sound on" else "Mute",
                    tint = Color.White
                )
            }
            IconButton(onClick = { open(Route.CreateReel) }) {
                Icon(
                    Icons.Filled.PlayArrow,
                    "Create reel",
                    tint = Color.White
                )
            }
        }
    }
}
