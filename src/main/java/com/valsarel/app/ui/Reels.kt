/*
 * Shows a vertically swiped feed of video reels and a screen for creating a reel. ReelsTab keeps
 * its reels in a ReelsCache list and pages them in through loadReels using a server cursor. It
 * swaps an ExoPlayer from ReelPlayers into whichever page is current. ReelOverlay draws each
 * reel's action rail and author info, and calls back to replace a liked item or drop a deleted
 * one. CreateReelScreen holds all editor state in remembered values and probes a picked video
 * through loadPickedVideo. Once a prepared video exists, the editor gives way to VideoReview,
 * whose actions re-render, discard or upload it.
 */
package com.valsarel.app.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.valsarel.app.AppViewModel
import com.valsarel.app.CrashReporter
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.MiniProfile
import com.valsarel.app.data.PostItem
import com.valsarel.app.device.PhoneBlur
import com.valsarel.app.ui.theme.Liber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The picker hint on the create screen writes "90 s" out as literal text, so changing
 * REEL_MAX_SECONDS does not change that hint.
 */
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
    // This is the cache's SnapshotStateList, so every add, replace or remove below recomposes the
    // pager, whose pageCount lambda reads its size.
    val reels = cache.reels
    // Seeded from the cache and written together with cache.cursor in loadReels, so both hold the
    // same value; while it is null, no further page is requested.
    val cursorState = remember { mutableStateOf(cache.cursor) }
    val cursor by cursorState
    // Starts true only if the cache has never finished a load, so a return visit shows the cached
    // reels at once instead of a spinner.
    val loadingState = remember { mutableStateOf(!cache.loaded) }
    val loading by loadingState

    var muted by remember { mutableStateOf(false) }
    var userPaused by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Load the first page, again when the cache holds one, so that new reels show.
    LaunchedEffect(Unit) {
        // With reset true the list is cleared only after the fetch returns, so cached reels stay
        // on screen until fresh ones arrive, and stay put if the call fails.
        loadReels(scope, vm, profileId, reels, cache, loadingState, cursorState, true)
    }
    // In inspection mode (previews), no players are built, so playerState stays null and
    // pages show only their thumbnails.
    val players = if (LocalInspectionMode.current) null else remember {
        // One ReelPlayers per composition, built on the API's HTTP client and released by the
        // dispose effect on the next line.
        ReelPlayers(
            ctx,
            vm.api.http
        )
    }
    // Holds whichever player show handed back for the current page; the AndroidView update, the
    // volume effect and the pause effect all read it.
    val playerState = remember { mutableStateOf<ExoPlayer?>(null) }
    DisposableEffect(Unit) { onDispose { players?.release() } }
    // Keyed on muted, so it fires only on a toggle; a player swapped in later gets its volume from
    // show's third argument instead.
    LaunchedEffect(muted) { playerState.value?.volume = if (muted) 0f else 1f }
    // Start on the cached page, or on the first one when opened for a profile.
    val pager = rememberPagerState(initialPage = if (profileId == null) cache.page else 0, pageCount = { reels.size })
    // Remember the page across navigation so returning lands on the same reel.
    LaunchedEffect(pager.currentPage) { cache.page = pager.currentPage }
    // Jump to the requested reel once enough reels are loaded.
    LaunchedEffect(reels.size > start) {
        // The key is a Boolean, so this reruns only when it flips. For example, with start 5 and 3
        // reels loaded it does nothing; once paging brings the list to 20, the key turns true and
        // the pager jumps to page 5. Start 0 is skipped because the initial page already covers
        // it.
        if (start > 0 && reels.size > start) pager.scrollToPage(start)
    }
    // The current and next reel media, so the player can prepare the next one
    // ahead of a swipe.
    val cur = reels.getOrNull(pager.currentPage)
    val nxt = reels.getOrNull(pager.currentPage + 1)
    val curMedia = cur?.media?.firstOrNull()
    // The HLS address is preferred over the plain url when a reel has both.
    val nextUrl = nxt?.media?.firstOrNull()?.let { it.hlsUrl ?: it.url }
    // On each page change play the current reel, and load more when three or
    // fewer reels remain.
    LaunchedEffect(cur?.id, nextUrl) {
        // Keyed on the current reel's id and the next reel's url. When a page load appends reels
        // while the user sits on the last page, nextUrl changes from null and this reruns, so the
        // new next reel gets prepared.
        val url = (curMedia?.let { it.hlsUrl ?: it.url })
        // A newly shown reel starts unpaused
        userPaused = false
        // Every swipe swaps in the player for the current reel and prepares the next one
        players?.let { playerState.value = it.show(url?.let(vm.api::mediaUrl), nextUrl?.let(vm.api::mediaUrl), if (muted) 0f else 1f) }
        // Checked only when this effect reruns. For example, with 10 reels, being on page 7 meets
        // 7 >= 10 - 3, so the next page loads if a cursor exists and no load is running.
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
    LaunchedEffect(userPaused) {
        // A false playWhenReady pauses the current player and true resumes it; a new reel resets
        // userPaused first, so it starts playing.
        playerState.value?.playWhenReady = !userPaused
    }
    // Video reels.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // An empty list shows a spinner while a load is running, or the empty-state prompt once
        // loading has ended with nothing.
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
            // One page beyond the viewport is composed so its thumbnail is already drawn before a
            // swipe. Keys are reel ids, which loadReels keeps unique, so page state follows its
            // reel when items are removed.
            VerticalPager(
                state = pager,
                modifier = Modifier.fillMaxSize(),
                beyondViewportPageCount = 1,
                key = { reels[it].id }) { i ->
                val r = reels[i]
                // Only a reel's first media item is shown.
                val media = r.media.firstOrNull()
                val stillThumb = media?.thumbUrl
                Box(
                    Modifier.fillMaxSize().clickable { userPaused = !userPaused }) {
                    // The still thumbnail is drawn under the player, so it stays visible until
                    // video frames arrive.
                    if (stillThumb != null) NetImage(
                        img(vm, stillThumb),
                        null,
                        Modifier.fillMaxSize(),
                        ContentScale.Fit
                    )
                    // Only the current page hosts a PlayerView, so at most one view is bound to a
                    // player at a time. onRelease detaches the player when the view leaves, and
                    // update rebinds it whenever playerState changes.
                    if (i == pager.currentPage && playerState.value != null) AndroidView(
                        factory = {
                            PlayerView(it).apply {
                                // Without the built-in controller, taps reach the enclosing Box,
                                // which toggles userPaused.
                                useController = false
                                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                                // A transparent shutter lets the thumbnail underneath show through
                                // before the first frame is rendered.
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
                    // The like callback swaps in the returned item at the same index by id, and
                    // does nothing if that reel is no longer in the list. The delete callback
                    // removes every entry with the reel's id.
                    ReelOverlay(
                        vm, r, open,
                        { n ->
                            reels.indexOfFirst { it.id == n.id }.takeIf { it >= 0 }?.let { reels[it] = n }
                        },
                        {
                            reels.removeAll { it.id == r.id }
                        })
                }
            }
        }
        // Drawn after the pager inside the same Box, so the header bar sits on top of the pages.
        Row(
            Modifier.fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = .55f), Color.Transparent)))
                .padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically
        ) {
            // Back button when a back action is given.
            if (onBack != null) IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    "Back",
                    tint = Color.White
                )
            }
            Text(
                "Reels", Modifier.weight(1f), color = Color.White,
                style = MaterialTheme.typography.titleLarge
            )
            // The content description names the action a tap performs, not the current state.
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

/**
 * Runs in the caller's scope and returns its Job, which both callers ignore. Only ApiException is
 * caught and turned into a toast; the finally block still clears the loading flag for any other
 * failure.
 */
private fun loadReels(
    scope: kotlinx.coroutines.CoroutineScope,
    model: AppViewModel,
    profileId: String?,
    items: SnapshotStateList<PostItem>,
    cache: ReelsCache,
    isLoading: MutableState<Boolean>,
    cursor: MutableState<String?>,
    reset: Boolean,
): Job = scope.launch {
    isLoading.value = true
    try {
        // A reset ignores the stored cursor and asks for the first page.
        val activeCursor = if (reset) null else cursor.value
        val data = model.api.reels(activeCursor, profileId)
        if (reset) items.clear()
        // skip reels that are already in the list
        val incoming = data.items.filter { item -> items.none { it.id == item.id } }
        items.addAll(incoming)
        // A null nextCursor stops further paging, because the load-more check requires a cursor.
        cursor.value = data.nextCursor
        cache.cursor = data.nextCursor
        // Set only after a successful fetch, so a failed first load leaves loaded false and the
        // next opening starts with the spinner again.
        cache.loaded = true
    } catch (e: ApiException) {
        model.setToast(e.message)
    } finally {
        isLoading.value = false
    }
}

/**
 * Draws one reel's right-hand action rail and bottom author info. It reports changes only through
 * onLike, with the updated item, and onDeleted, once the reel is gone.
 */
@Composable
private fun ReelOverlay(
    model: AppViewModel,
    item: PostItem,
    onRoute: (Route) -> Unit,
    onLike: (PostItem) -> Unit,
    onDeleted: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Kept per overlay, so each page has its own confirm-dialog flag.
    val deleteDialog = remember { mutableStateOf(false) }
    if (deleteDialog.value) {
        // False when model.me is null, so the dialog is then built as for a non-couple profile.
        val meIsCouple = model.me?.profileKind == "COUPLE"
        // Confirming closes the dialog before the delete runs, and onDeleted is handed over so
        // removal and the toast follow the delete call.
        DeleteConfirm(
            target = "reel",
            meIsCouple = meIsCouple,
            onDismiss = { deleteDialog.value = false },
            onConfirm = { deleteReelAfterConfirm(model, deleteDialog, onDeleted, item) },
        )
    }
    Box(Modifier.fillMaxSize()) {
        // right action rail
        Column(
            Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 10.dp, bottom = 90.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Any reaction counts as mine, not only a like. A known reaction shows its emoji from
            // REACTIONS, an unknown one falls back to the thumbs-up emoji, and no reaction gives a
            // null emoji so the icon is drawn instead.
            val mine = item.myReaction != null
            SideAction(
                emoji = if (mine) REACTIONS[item.myReaction] ?: "👍" else null,
                icon = Icons.Filled.ThumbUp,
                label = if (item.likes > 0) "${item.likes}" else "Like",
                tint = if (mine) Liber.rose else Color.White,
            ) { likeReel(scope, mine, model, item, onLike) }
            // Counts replace the word only when greater than zero, so a reel with 0 comments reads
            // "Comment".
            SideAction(null, Icons.Filled.ChatBubble, if (item.comments > 0) "${item.comments}" else "Comment", Color.White) {
                openReelComments(onRoute, item)
            }
            SideAction(null, Icons.AutoMirrored.Filled.Send, "Send", Color.White) { shareReel(onRoute, item) }
            // The delete action appears only on the user's own reels and merely opens the confirm
            // dialog.
            if (item.mine) SideAction(null, Icons.Filled.Delete, "Delete", Color.White) { deleteDialog.value = true }
        }
        // bottom info
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.65f))))
                .padding(start = 14.dp, end = 80.dp, top = 40.dp, bottom = 18.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The author row is left out entirely when the reel carries no profile.
            item.profile?.let { prof ->
                Row(Modifier.clickable { openReelAuthor(onRoute, prof) }, verticalAlignment = Alignment.CenterVertically) {
                    Avatar(prof.handle, prof.kind, 36, img(model, prof.avatarUrl))
                    Spacer(Modifier.width(8.dp))
                    Text(
                        shown(prof.handle, prof.names, prof.verifiedCouple),
                        color = Color.White, fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.width(6.dp))
                    // The age is measured from publishedAt and falls back to createdAt when the
                    // reel has no publish time.
                    Text("\u00b7 " + ago(item.publishedAt ?: item.createdAt), color = Color(0xFFD0D0D0), style = MaterialTheme.typography.bodySmall)
                }
            }
            item.caption?.let { cap -> Text(cap, color = Color.White, maxLines = 3) }
            // Any status other than PUBLISHED adds a warning line built from the status and its
            // reject reason.
            if (item.status != "PUBLISHED") {
                Text(statusText(item.status, item.rejectReason), color = Liber.warn)
            }
        }
    }
}

// Closes the confirm dialog, deletes the reel and reports back once it is gone.
private fun deleteReelAfterConfirm(
    model: AppViewModel,
    confirmDelete: MutableState<Boolean>,
    onDeleted: () -> Unit,
    current: PostItem
) {
    // The dialog flag is cleared before the delete is started, so the dialog closes at once rather
    // than waiting on the call.
    confirmDelete.value = false
    // Removal from the list and the toast are passed as onOk, with deleteReel as the work block
    // given to model.run.
    model.run(onOk = {
        onDeleted()
        model.setToast("Reel deleted")
    }) {
        deleteReel(model, current)
    }
}

private fun likeReel(
    scope: CoroutineScope,
    liked: Boolean,
    model: AppViewModel,
    item: PostItem,
    onUpdated: (PostItem) -> Unit
) {
    // The caller only sees the item toggleLike hands back, so nothing updates until that call
    // finishes.
    scope.launch {
        toggleLike(liked, model, item, onUpdated)
    }
}

private fun openReelComments(open: (Route) -> Unit, item: PostItem) {
    open(Route.Comments(item.id))
}

private fun shareReel(open: (Route) -> Unit, item: PostItem) {
    open(Route.ShareTo(item.id))
}

/**
 * Profiles are opened by handle, not by id.
 */
private fun openReelAuthor(open: (Route) -> Unit, target: MiniProfile) {
    open(Route.Profile(target.handle))
}

// Round button on the reel's side rail: shows the emoji if given, otherwise the icon, with the label below.
@Composable
private fun SideAction(
    emoji: String?,
    icon: ImageVector,
    label: String,
    tint: Color,
    onClick: () -> Unit
) {
    // The whole column, label included, takes the tap.
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.35f)),
            contentAlignment = Alignment.Center
        ) {
            if (emoji != null) {
                Text(emoji, fontSize = 22.sp)
            } else {
                // The tint applies only to the icon; when an emoji is shown, the emoji is drawn
                // without a content description.
                Icon(icon, contentDescription = label, modifier = Modifier.size(26.dp), tint = tint)
            }
        }
        Text(
            label,
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Builds the reel editor. It picks and probes a video, collects caption, tags, music and location,
 * and starts a share. Once a prepared video exists, it hands over to the review screen.
 */
@Composable
fun CreateReelScreen(vm: AppViewModel, onBack: () -> Unit, onUploaded: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val uri = remember { mutableStateOf<Uri?>(null) }
    val note = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // Zero until a probe fills it in; the re-render action reads it alongside the source uri.
    val size = remember { mutableStateOf(0L) }
    // A non-empty note is also one of the share conditions, so it marks that a probe has finished.
    val caption = remember { mutableStateOf("") }
    val music = remember { mutableStateOf("") }
    val faceBlur = remember { mutableStateOf(true) }
    val phoneStep = remember { mutableStateOf<String?>(null) }
    val preparedVideo = remember { mutableStateOf<PhoneBlur.PreparedVideo?>(null) }
    // Hidden areas collected for a re-render; they are handed unchanged to ApplyHiddenAreasAction.
    val hidden = remember { mutableStateListOf<FloatArray>() }
    val view = LocalView.current
    // Keep the display awake while the phone is processing the reel.
    LaunchedEffect(phoneStep.value != null) { view.keepScreenOn = phoneStep.value != null }
    val location = remember { mutableStateOf("") }
    val tags = remember { mutableStateListOf<MiniProfile>() }
    val busy = remember { mutableStateOf(false) }
    val thumb = remember { mutableStateOf<ImageBitmap?>(null) }

    val phone = preparedVideo.value
    val source = uri.value
    // Review needs both a prepared video and the source uri. Returning early skips the whole
    // editor below, including the picker and dialog.
    if (phone != null && source != null) {
        VideoReview(
            phone.temp!!, phoneStep.value,
            {
                // Discarding deletes the render. It also returns to the editor with all fields kept.
                phone.cleanUp()
                // Clearing the prepared video is what brings the editor back, since the check
                // above then fails.
                preparedVideo.value = null
            },
            // Re-renders always start from the originally picked uri and its probed size, never
            // from the earlier rendered temp file; the new render replaces the one under review.
            ApplyHiddenAreasAction(source, scope, hidden, context, vm, phone, size, phoneStep, preparedVideo),
            {
                // On a failed upload the review screen stays open with the same prepared video, so
                // the user can tap Post again.
                scope.launch { uploadReel(vm, phone, tags, onUploaded, phoneStep, caption, location, music, preparedVideo) }
            })
        return
    }

    // A new pick resets size, thumbnail, note and error before probing. This keeps values from the
    // earlier video from pairing with the new uri, and keeps Share disabled until the probe writes
    // a note.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { selected ->
        if (selected != null) {
            uri.value = selected
            size.value = 0L
            thumb.value = null
            note.value = ""
            error.value = null
            // Reads the length, size and a frame, and says what is past the reel limits.
            scope.launch { loadPickedVideo(context, selected, size, thumb, note, error) }
        }
    }

    // Shown only when Share is tapped with face blur off; its confirm button gets the same upload
    // state that doShare receives.
    val confirmNoBlur = remember { mutableStateOf(false) }
    if (confirmNoBlur.value) {
        AlertDialog(
            onDismissRequest = { confirmNoBlur.value = false },
            confirmButton = {
                ShareButton(scope, context, vm, onUploaded, confirmNoBlur, uri, busy, tags, faceBlur, size, phoneStep,
                    preparedVideo, caption, location, music)
            },
            dismissButton = { BlurFacesButton(confirmNoBlur, faceBlur) },
            title = { Text("Share without blurring faces?") },
            text = { Text("Everyone who sees this reel will see the faces in it.") }
        )
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Liber.surface).imePadding()
    ) {

        TopBar(title = "Create reel", onBack = onBack) {
            // Share needs a picked and probed video, no probe problem and no share already running.
            // This keeps a second tap from starting a duplicate upload.
            val canShare = uri.value != null && note.value.isNotEmpty() && error.value == null && !busy.value
            // With blur switched off, the first tap only opens the no-blur confirmation; with it
            // on, the share starts directly.
            TextButton(onClick = {
                if (!faceBlur.value) confirmNoBlur.value = true
                else doShare(scope, uri, busy, context, vm, tags, onUploaded, faceBlur, size, phoneStep,
                    preparedVideo, caption, location, music)
            }, enabled = canShare) {
                if (busy.value) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Liber.rose, strokeWidth = 2.dp)
                else Text("Share", color = if (canShare) Liber.rose else Liber.muted)
            }
        }

        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {

            ProfileStateBanner(vm)
            // The banner is present exactly while phoneStep holds a step text.
            phoneStep.value?.let { Banner(it + "  – keep the app open; the original with faces never leaves your phone.", Liber.rose) }
            Box(modifier = Modifier.fillMaxWidth().height(260.dp).clip(RoundedCornerShape(12.dp)).background(Liber.surfaceHigh).clickable {
                // The picker is limited to videos through the VideoOnly media type.
                CrashReporter.picking(context, "reel video"); picker.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
            }, contentAlignment = Alignment.Center) {
                val bitmap = thumb.value
                if (bitmap != null) Image(bitmap, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                else Column(horizontalAlignment = Alignment.CenterHorizontally) { Icon(
                    Icons.Default.CameraAlt, null, modifier = Modifier.size(42.dp), tint = Liber.muted); Text("Choose a video (up to 90 s)", color = Liber.text) }
            }
            note.value.takeIf { it.isNotEmpty() }?.let { Text(it, color = Liber.muted) }
            error.value?.let { Banner(it, Liber.danger) }
            // Input is cut to 2200 characters, so a longer paste is silently truncated; music and
            // location below are capped at 100 and 80.
            Field(caption.value, { caption.value = it.take(2200) }, "Say something about your reel…", singleLine = false, minLines = 2)
            TagPicker(vm, tags)
            Field(music.value, { music.value = it.take(100) }, "🎵 Music (song – artist), optional")
            Field(location.value, { location.value = it.take(80) }, "📍 Location (type a place), optional")
            // The inline progress row follows busy, the same flag that disables the Share button.
            if (busy.value) { Row(verticalAlignment = Alignment.CenterVertically) { CircularProgressIndicator(
                modifier = Modifier.size(20.dp), color = Liber.rose, strokeWidth = 2.dp); Spacer(Modifier.width(10.dp)); Text("Uploading – keep the app open", color = Liber.muted) } }
            // The banner text and colour follow the switch, so turning blur off swaps in the
            // warning wording in the warn colour.
            BlurFacesSwitch(enabled = faceBlur.value, onToggle = { faceBlur.value = it }); Banner(if (faceBlur.value) "Every face is pixelated (an oval on the face only) and tracked in every frame. You watch the result and tap Publish – nothing goes live before that. Location and camera details are removed. No nudity." else "Faces will NOT be blurred in this reel. You can still blur it later from the ⋯ menu. Location and camera details are removed. No nudity.", if (faceBlur.value) Liber.rose else Liber.warn)
        }
    }
}

/** The switch that turns phone pixelation of the reel's faces on or off. */
@Composable
private fun BlurFacesSwitch(enabled: Boolean, onToggle: (Boolean) -> Unit) {
    // The label takes the remaining width, pushing the switch to the row's end.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Pixelate faces on my phone", Modifier.weight(1f), color = Liber.text)
        Switch(enabled, onToggle)
    }
}
