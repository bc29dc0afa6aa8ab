/*
 * Builds the staff moderation screen as one scrolling list: the couple video-check section, then
 * photos waiting for a face check, then posts waiting for approval. ModerationScreen keeps both
 * queues in two nullable states. loadModeration fills them, and the photo and post rows receive
 * them so that an action on a row can reload them. CoupleChecksSection keeps its own list, reloads
 * it through a counter and opens a dialog for the chosen couple. In that dialog, CoupleCheckVideo
 * starts a watch, connects a LiveViewer to it and shows the incoming track. decide sends the
 * verdict and hands the close-and-reload step to vm.run as onOk.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.CoupleCheckItem
import com.valsarel.app.data.CoupleCheckWatch
import com.valsarel.app.data.ReviewMedia
import com.valsarel.app.data.ReviewPost
import com.valsarel.app.live.LiveViewer
import com.valsarel.app.ui.theme.Liber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.VideoTrack

/** Staff only: couples waiting for their video check, photos waiting for a face check, posts waiting for approval. */
@Composable
fun ModerationScreen(vm: AppViewModel, back: () -> Unit) {
    // Work launched here belongs to this screen and is cancelled when the screen leaves
    // composition; the reload button and the rows get the same scope, so their reloads share that
    // lifetime.
    val scope = rememberCoroutineScope()
    // Null until the first load.
    val media = remember { mutableStateOf<List<ReviewMedia>?>(null) }
    // Posts follow the same rule as media: null until the first load.
    val posts = remember { mutableStateOf<List<ReviewPost>?>(null) }
    // Keyed on Unit, so the first load runs once each time the screen is entered; later loads come
    // from the Reload button or from an action on a row.
    LaunchedEffect(Unit) { loadModeration(scope, vm, media, posts) }
    Column(Modifier.fillMaxSize()) {
        TopBar("🛡 Moderation", back) {
            // ModerationReloadAction is given the same scope and states as the first load.
            TextButton(onClick = ModerationReloadAction(scope, vm, media, posts)) { Text("Reload", color = Liber.rose) }
        }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The couple checks come first and keep their own state, so reloading the two queues
            // does not touch them.
            item { ModerationCoupleChecksItem(vm).run { invoke() } }
            item { ModerationPhotosTitleItem(media).run { invoke() } }
            // A snapshot of the current photos; orEmpty makes the null first state show no rows.
            val photos = media.value.orEmpty()
            // Keys are the photo ids, so a row keeps its state when a reload shifts the list. Each
            // row gets both states and the scope, so its action can reload both queues.
            items(photos.size, key = { photos[it].id }) { ModerationItemContent(photos, vm, scope, media, posts)(this, it) }
            item { ModerationPostsHeader(posts) }
            // Post rows also get both states, since a verdict on a post reloads the photos too.
            items(posts.value.orEmpty(), key = { it.id }) { post -> Card { ModerationScreenPostCardContent(post, vm, scope, media, posts) } }
        }
    }
}

/** Loads both queues again; a failure is shown as a toast and leaves them as they were. */
fun loadModeration(scope: CoroutineScope, vm: AppViewModel, media: MutableState<List<ReviewMedia>?>, posts: MutableState<List<ReviewPost>?>) {
    // The two calls run one after the other in one coroutine: media is assigned before posts are
    // fetched, so if reviewPosts throws, the new media stays and posts keep their previous value.
    scope.launch {
        try {
            media.value = vm.api.reviewMedia()
            posts.value = vm.api.reviewPosts()
        } catch (e: ApiException) {
            // Only ApiException is caught here; any other exception is left to the scope.
            vm.setToast(e.message)
        }
    }
}

/** The couples that asked for a video check; staff approve or reject each, with a note the couple reads. */
@Composable
fun CoupleChecksSection(vm: AppViewModel) {
    // Null means not loaded yet, or the last load failed, and shows the ellipsis; an empty list
    // means nobody is waiting.
    var checks by remember { mutableStateOf<List<CoupleCheckItem>?>(null) }
    // A counter rather than a flag: each increment is a new key for the LaunchedEffect below,
    // which then fetches again.
    var reload by remember { mutableStateOf(0) }
    // The couple whose dialog is open; null means no dialog.
    var deciding by remember { mutableStateOf<CoupleCheckItem?>(null) }
    // runCatching turns any failure into null, so a failed reload shows the ellipsis again instead
    // of a toast. The old list stays on screen while a reload runs.
    LaunchedEffect(reload) { checks = runCatching { vm.api.adminCoupleChecks() }.getOrNull() }
    Card {
        // The count reads 0 both while loading and when nobody is waiting.
        CardTitle(Icons.Filled.Verified, Liber.ok, "Couple video checks (${checks?.size ?: 0})")
        val list = checks
        when {
            list == null -> Text("…", color = Liber.muted)
            list.isEmpty() -> Text("No couple is waiting.", color = Liber.muted)
            else -> list.forEach { c ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // A check with no profile shows "?".
                        Text(c.profile?.let { shown(it.handle, it.names) } ?: "?", style = MaterialTheme.typography.titleMedium)
                        // When preferredTime is absent the line says "any time".
                        Text("Asks for: ${c.preferredTime ?: "any time"} · ${ago(c.createdAt)}", color = Liber.muted, style = MaterialTheme.typography.bodySmall)
                    }
                    // Opening the dialog only sets deciding; nothing is fetched until staff start
                    // watching.
                    GhostButton("Decide", onClick = { deciding = c })
                }
            }
        }
    }
    // Nothing below is composed while no couple is chosen, so the dialog's states exist only while
    // it is open.
    val item = deciding ?: return
    // Keyed on the item, so the note and the reject mode start fresh for each couple instead of
    // carrying over from the previous one.
    val note = remember(item) { mutableStateOf("") }
    val rejecting = remember(item) { mutableStateOf(false) }
    // Runs after a verdict: it closes the dialog and bumps reload so that the decided couple
    // leaves the list. Dismissing the dialog only closes it and does not reload.
    val onClose: () -> Unit = { deciding = null; reload++ }
    AlertDialog(
        onDismissRequest = { deciding = null },
        title = { Text("Couple check: ${item.profile?.let { shown(it.handle, it.names) } ?: "?"}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The hint follows the mode that the dismiss button toggles.
                Text(if (rejecting.value) "Say why, so that the couple can fix it." else "Approve once you have seen both partners together.", color = Liber.muted)
                // The video sits inside the dialog, so it is composed and disposed with it.
                CoupleCheckVideo(vm, item)
                // The note is capped at 300 characters as it is typed; a longer paste is cut.
                Field(note.value, { note.value = it.take(300) }, "Note for the couple", singleLine = false)
            }
        },
        confirmButton = {
            if (rejecting.value) CoupleCheckRejectButton(vm, onClose, item, rejecting, note)
            else TextButton(onClick = { decide(vm, onClose, item, note, true) }) { Text("Approve", color = Liber.ok) }
        },
        dismissButton = {
            TextButton(onClick = { rejecting.value = !rejecting.value }) { Text(if (rejecting.value) "Back" else "Reject…", color = Liber.muted) }
        },
    )
}

/** Staff on the couple's call: once started, the couple's camera, as soon as they join. */
@Composable
private fun CoupleCheckVideo(vm: AppViewModel, item: CoupleCheckItem) {
    // Context and view are read here because the LiveViewer and the track callback use them
    // outside composition.
    val ctx = LocalContext.current
    val view = LocalView.current
    var watch by remember { mutableStateOf<CoupleCheckWatch?>(null) }
    // Set by the viewer's track callback; while it is null the waiting text shows.
    val track = remember { mutableStateOf<VideoTrack?>(null) }
    // remember has no keys, so one viewer lives as long as this composable.
    val viewer = remember { LiveViewer(ctx, vm.calls.egl, vm.api.http, { t -> onVideoTrack(view, track, t) }, {}) }
    // Keyed on the viewer; the result of LiveViewerDisposable is what runs when the dialog leaves
    // composition.
    DisposableEffect(viewer) { LiveViewerDisposable(viewer) }
    // Until the couple publishes, the server has nothing to play: look again every two seconds.
    LaunchedEffect(watch) {
        // No watch yet, so there is nothing to connect to.
        val w = watch ?: return@LaunchedEffect
        // Retries every 2 s until connect returns without throwing; the loop also ends when the
        // dialog closes, because the effect is cancelled with it.
        while (runCatching { viewer.connect(w.whepUrl, w.iceServers) }.isFailure) delay(2_000)
    }
    val w = watch
    // adminStartCheck runs inside vm.run; setting watch restarts the effect above, which starts
    // connecting.
    if (w == null) GhostButton("Watch the couple", Modifier.fillMaxWidth()) { vm.run { watch = vm.api.adminStartCheck(item.id) } }
    else {
        // The code appears once the watch exists, so staff can compare it with what the couple
        // shows.
        Text("The code they show: ${w.code}", fontWeight = FontWeight.Bold)
        // The track replaces the waiting text as soon as the callback sets it.
        track.value?.let { VideoView(it, vm.calls.egl, false, Modifier.fillMaxWidth().height(240.dp)) }
            ?: Text("Waiting for the couple to join…", color = Liber.muted)
    }
}

/** Sends the verdict on [item] with the note, then [onClose]. */
fun decide(vm: AppViewModel, onClose: () -> Unit, item: CoupleCheckItem, note: MutableState<String>, approve: Boolean) {
    // The toast and onClose are passed as vm.run's onOk; the toast text depends on approve.
    vm.run(onOk = { vm.setToast(if (approve) "✔ Couple verified" else "Couple check rejected"); onClose() }) {
        // note.value is read when the call runs, so the note sent is the one typed at the moment
        // of the tap.
        vm.api.adminDecideCheck(item.id, approve, note.value)
    }
}
