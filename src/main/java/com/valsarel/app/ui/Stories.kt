/*
 * Two Compose screens for stories: one makes a story and one plays stories back. CreateStoryScreen
 * keeps the picked image, caption, tagged profiles and a busy flag in remembered state. It opens
 * the system photo picker on first show and passes all of that state to createStoryUpload in a
 * coroutine when the user shares. StoryViewer loads the story groups once, tracks the current
 * group and item as two indices, and runs a 5-second timer that moves through items and then
 * groups with nextStory, closing at the end. The viewers dialog, the delete dialog and the reply
 * field are keys of that timer's effect and stop it, and a zoom above 1.01 freezes the timer and
 * blocks tap navigation.
 */
package com.valsarel.app.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.MiniProfile
import com.valsarel.app.data.StoryGroup
import com.valsarel.app.data.StoryItem
import com.valsarel.app.data.StoryViewer
import com.valsarel.app.ui.theme.Liber
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun CreateStoryScreen(vm: AppViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val picked = remember { mutableStateOf<Uri?>(null) }
    val caption = remember { mutableStateOf("") }
    val tags = remember { mutableStateListOf<MiniProfile>() }
    val busy = remember { mutableStateOf(false) }
    // A cancelled pick gives a null Uri, which is ignored, so cancelling "Change photo" keeps the
    // image picked before.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) picked.value = uri
    }
    // Runs once when the screen enters composition and opens the picker straight away, but only
    // while no image has been chosen yet.
    LaunchedEffect(Unit) {
        if (picked.value == null) launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {
        TopBar("Create story", onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Read once per recomposition, so the preview, the button label, the enabled state and
            // the share action all see the same Uri.
            val current = picked.value
            if (current != null)
                NetImage(
                    current,
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().aspectRatio(9f / 14f).clip(RoundedCornerShape(16.dp)),
                    contentScale = ContentScale.Crop
                )
            GhostButton(if (current == null) "Choose a photo" else "Change photo", Modifier.fillMaxWidth()) {
                launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
            // Input is cut to 300 characters, so a longer paste keeps only its first 300.
            Field(caption.value, { caption.value = it.take(300) }, "Add text (optional)")
            // The same mutable list goes to TagPicker here and to createStoryUpload below, so
            // whatever it holds when sharing starts is what the upload receives.
            TagPicker(vm, tags)
            Banner("Friends see your story for 24 hours. Faces are blurred first. No nudity.", Liber.rose)
            // Sharing stays disabled until an image exists, and busy turns on the button's loading
            // state before the coroutine starts.
            PrimaryButton(
                "Share to story", enabled = current != null, loading = busy.value,
                onClick = {
                    current?.let { image ->
                        busy.value = true
                        // The screen is left only after the story is shared. On failure busy is
                        // cleared so sharing can be retried with the same photo and text.
                        scope.launch { createStoryUpload(vm, context, image, tags, onBack, caption, busy) }
                    }
                }
            )
        }
    }
}

// Story viewer
@Composable
fun StoryViewer(vm: AppViewModel, startProfileId: String, open: (Route) -> Unit, onBack: () -> Unit) {
    // Null while loading, which shows the spinner below; once loaded it holds only groups with at
    // least one item.
    var groups by remember { mutableStateOf<List<StoryGroup>?>(null) }
    var groupIndex by remember { mutableIntStateOf(0) }
    var itemIndex by remember { mutableIntStateOf(0) }
    var progress by remember { mutableFloatStateOf(0f) }
    // Kept as a State object as well as a delegate so loadStoryViewers can write it from a
    // coroutine; a non-null value opens the viewers dialog and stops the timer.
    val viewersState = remember { mutableStateOf<List<StoryViewer>?>(null) }
    var viewers by viewersState
    var confirmDelete by remember { mutableStateOf(false) }
    var replying by remember { mutableStateOf(false) }
    // The State object itself goes to replyToStory, while the composable reads and writes it
    // through replyText.
    val replyState = remember { mutableStateOf("") }
    var replyText by replyState
    // A local liked or unliked value per story id, set at once on tap; it wins over the item's
    // likedByMe when present.
    val likes = remember { mutableStateMapOf<String, Boolean>() }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current

    LaunchedEffect(Unit) {
        // A failed request counts as no stories, and groups with no items are dropped so later
        // item lookups find at least one entry.
        groups = (runCatching { vm.api.stories() }.getOrElse { emptyList() }).filter { it.items.isNotEmpty() }
        val found = groups.orEmpty()
        // indexOfFirst gives -1 when the start profile has no stories, and coerceAtLeast turns
        // that into 0, so the first group opens instead.
        groupIndex = found.indexOfFirst { it.profile.id == startProfileId }.coerceAtLeast(0)
        // Opens at the first unseen item; with seen flags [true, true, false] it starts at 2, and
        // when every item is seen, -1 fails takeIf and it falls back to 0.
        itemIndex = found.getOrNull(groupIndex)?.items?.indexOfFirst { !it.seen }?.takeIf { it >= 0 } ?: 0
        // With nothing to show, the viewer closes right after loading.
        if (found.isEmpty()) onBack()
    }

    // Moves to the next item, then to the first item of the next group, and past the last item of
    // the last group it closes the viewer.
    fun nextStory(group: StoryGroup, groupsList: List<StoryGroup>) {
        if (itemIndex < group.items.size - 1) itemIndex++
        else if (groupIndex < groupsList.size - 1) {
            groupIndex++
            itemIndex = 0
        }
        else onBack()
    }

    // Going back across a group boundary lands on the first item of the previous group, not its
    // last; on the very first item of the first group nothing happens.
    fun prevStory() {
        if (itemIndex > 0) itemIndex--
        else if (groupIndex > 0) {
            groupIndex--
            itemIndex = 0
        }
    }

    // While loading, only the spinner is drawn and the composable returns early, so nothing below
    // runs until groups is set.
    val groupsList = groups ?: run {
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = Color.White)
        }
        return
    }
    // If either index is out of range, nothing is drawn for this pass.
    val current = groupsList.getOrNull(groupIndex) ?: return
    val item = current.items.getOrNull(itemIndex) ?: return
    // Keyed by item.id, so zoom and pan go back to 1 and zero whenever the shown item changes.
    var zoom by remember(item.id) { mutableFloatStateOf(1f) }
    var pan by remember(item.id) { mutableStateOf(Offset.Zero) }

    // Auto-advance after 5s; pauses while zoomed and restarts when the story or an overlay changes.
    LaunchedEffect(item.id, viewers, confirmDelete, replying) {
        // Record the view on others' stories.
        if (!current.mine) runCatching { vm.api.viewStory(item.id) }
        // Any open overlay ends the effect before the timer starts; closing it changes a key, so
        // the effect runs again and progress starts over from 0. The view call above also runs
        // again on every key change.
        if (viewers != null || confirmDelete || replying) return@LaunchedEffect
        progress = 0f
        var ticks = 0
        // 100 ticks of 50 ms make 5 seconds, and a tick counts only at zoom 1.01 or below, so time
        // spent zoomed in does not count; after 40 counted ticks progress is 0.4.
        while (ticks < 100) {
            delay(50)
            if (zoom <= 1.01f) {
                ticks++
                progress = ticks / 100f
            }
        }
        // Uses the group and list captured in this composition, which still match, because a
        // change of item restarts the effect.
        nextStory(current, groupsList)
    }

    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        // Stories without a url draw no image, only the status text below.
        item.url?.let {
            NetImage(
                img(vm, it, 0),
                contentDescription = "Story (faces blurred)",
                modifier = Modifier.fillMaxSize().graphicsLayer { scaleX = zoom; scaleY = zoom; translationX = pan.x; translationY = pan.y },
                contentScale = ContentScale.Fit
            )
        }
        if (item.url == null)
            Column(Modifier.align(Alignment.Center).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // statusText turns the item's status into the message shown while the image is not
                // yet available.
                Text(statusText(item.status, null), color = Liber.warn)
                Text("Only you see this until faces are checked.", color = Liber.muted)
            }

        // Tap zones (tap) + pinch (zoom) + double-tap (reset). Taps are ignored while zoomed.
        Box(
            Modifier.fillMaxSize()
                .pointerInput(item.id) {
                    // Zoom stays between 1 and 5; at zoom 4 a pinch factor of 1.5 gives 6, which
                    // is clamped to 5. At 1.01 or below, pan is reset to zero, so the image
                    // centres again.
                    detectTransformGestures { _, panChange, zoomChange, _ ->
                        zoom = (zoom * zoomChange).coerceIn(1f, 5f)
                        pan = if (zoom > 1.01f) pan + panChange else Offset.Zero
                    }
                }
                .pointerInput(item.id) {
                    // size is in pixels; on a width of 1080 a tap at x 300 falls under 360 and
                    // goes back, and any tap further right goes forward.
                    detectTapGestures(
                        onDoubleTap = { zoom = 1f; pan = Offset.Zero },
                        onTap = { off ->
                            if (zoom > 1.01f) return@detectTapGestures
                            if (off.x < size.width / 3f) prevStory() else nextStory(current, groupsList)
                        }
                    )
                }
        )

        // Progress bars + header.
        Column(
            Modifier.fillMaxWidth().padding(10.dp),
            verticalArrangement = Arrangement.Top
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // One bar per item: earlier items show full, the current item follows the timer's
                // progress, and later items show empty.
                current.items.forEachIndexed { i, _ ->
                    LinearProgressIndicator(
                        progress = {
                            when {
                                i < itemIndex -> 1f
                                i == itemIndex -> progress
                                else -> 0f
                            }
                        },
                        modifier = Modifier.weight(1f).height(3.dp).clip(RoundedCornerShape(2.dp)),
                        color = Color.White, trackColor = Color.White.copy(alpha = 0.3f)
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(
                    Modifier.weight(1f).clickable {
                        onBack()
                        open(Route.Profile(current.profile.handle))
                    },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // img builds the avatar image source from the profile's avatar url.
                    Avatar(current.profile.handle, current.profile.kind, 36, img(vm, current.profile.avatarUrl))
                    Spacer(Modifier.width(8.dp))
                    Text(
                        shown(current.profile.handle, current.profile.names, current.profile.verifiedCouple),
                        color = Color.White, style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(ago(item.createdAt), color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodyMedium)
                }
                // Hide more faces: opens the area editor for this story.
                if (current.mine && item.url != null)
                    // Shown only on the user's own stories that have an image; the route gets the
                    // image url, a 9:16 ratio and the story id.
                    Text(
                        "✋ Hide more",
                        Modifier.clip(RoundedCornerShape(16.dp)).background(Liber.rose)
                            .clickable { open(Route.HideAreas("", "", item.url, 9f / 16f, item.id)) }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        color = Color.White, fontWeight = FontWeight.Bold
                    )
                // Only on the user's own stories; opening the confirm dialog also stops the timer,
                // because confirmDelete is a key of the effect.
                if (current.mine) IconButton(onClick = { confirmDelete = true }) {
                    Icon(Icons.Filled.Delete, contentDescription = "Delete story", tint = Color.White)
                }
                IconButton(onClick = onBack) { Icon(Icons.Filled.Close, contentDescription = "Close", tint = Color.White) }
            }
        }

        // Caption + views / reply + like at the bottom.
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            item.caption?.let {
                Text(it, Modifier.clip(RoundedCornerShape(10.dp)).background(Color.Black.copy(alpha = 0.4f)).padding(10.dp),
                    color = Color.White, style = MaterialTheme.typography.bodyLarge)
            }
            // The tag line appears only when withText returns non-null for the tagged profiles.
            withText(item.tagged)?.let { names ->
                Text("👥 $names", Modifier.padding(top = 6.dp).clip(RoundedCornerShape(10.dp)).background(Color.Black.copy(alpha = 0.4f))
                    .padding(horizontal = 10.dp, vertical = 4.dp), color = Color.White, style = MaterialTheme.typography.bodyMedium)
            }
            // The owner's published stories show a viewer count, with null shown as 0, plus a like
            // count only when it is above 0. Tapping hands viewersState to loadStoryViewers, and
            // the dialog at the end opens once it is non-null.
            if (current.mine && item.status == "PUBLISHED") {
                Spacer(Modifier.height(8.dp))
                Text(
                    "👁 ${item.views ?: 0} viewers" + if ((item.likes ?: 0) > 0) "  ·  ❤️ ${item.likes}" else "",
                    Modifier.clickable { scope.launch { loadStoryViewers(vm, item, viewersState) } }.padding(8.dp),
                    color = Color.White
                )
            }

            // Reply and like controls appear only on other people's published stories.
            if (!current.mine && item.status == "PUBLISHED") {
                Spacer(Modifier.height(10.dp))
                Row(Modifier.fillMaxWidth().imePadding(), verticalAlignment = Alignment.CenterVertically) {
                    BasicTextField(
                        value = replyText,
                        onValueChange = { replyText = it.take(1_000) },
                        modifier = Modifier.weight(1f).onFocusChanged { replying = it.isFocused || replyText.isNotBlank() },
                        textStyle = MaterialTheme.typography.bodyLarge.copy(color = Color.White),
                        singleLine = true, cursorBrush = SolidColor(Color.White),
                        decorationBox = { inner ->
                            Box(
                                Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp))
                                    .border(1.dp, Color.White.copy(alpha = 0.7f), RoundedCornerShape(24.dp))
                                    .padding(horizontal = 16.dp, vertical = 11.dp),
                                contentAlignment = Alignment.TopStart
                            ) {
                                // The placeholder shows only while the field is empty and is drawn
                                // under the real text field.
                                if (replyText.isEmpty())
                                    Text(
                                        "Reply to ${shown(current.profile.handle, current.profile.names)}…",
                                        color = Color.White.copy(alpha = 0.75f), maxLines = 1
                                    )
                                inner()
                            }
                        }
                    )
                    // A non-blank draft replaces the like button with a send button.
                    if (replyText.isNotBlank())
                        // Story id and trimmed text are captured before the field is cleared, so
                        // the coroutine sends this reply for this story even if the viewer has
                        // moved on.
                        IconButton(onClick = {
                            val body = replyText.trim(); val id = item.id
                            // The field lets go of focus too, so the story goes on and a new reply
                            // starts with a tap.
                            replyText = ""; replying = false; focusManager.clearFocus()
                            scope.launch { replyToStory(vm, id, body, replyState) }
                        }) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send", tint = Color.White) }
                    else {
                        val id = item.id
                        // The local value from the likes map wins; without one, the server's
                        // likedByMe is used.
                        val liked = likes[id] ?: item.likedByMe
                        // The map is flipped at once for instant feedback, and the previous value,
                        // liked, goes to setStoryLiked together with the map.
                        IconButton(onClick = {
                            likes[id] = !liked
                            scope.launch { setStoryLiked(vm, id, liked, likes) }
                        }) { Text(if (liked) "❤️" else "🤍", fontSize = 26.sp) }
                    }
                }
            }
        }
    }

    // Who viewed + likes (owner's own stories).
    viewers?.let {
        // Closing the dialog sets viewers back to null, which changes an effect key and starts the
        // story's timer again from 0.
        AlertDialog(
            onDismissRequest = { viewers = null },
            confirmButton = { TextButton(onClick = { viewers = null }) { Text("Close") } },
            title = { Text("Viewers") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // An empty list from the request shows a placeholder line instead of rows.
                    if (it.isEmpty()) Text("No one yet.", color = Liber.muted)
                    it.forEach { v ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Avatar(v.profile.handle, v.profile.kind, 36, img(vm, v.profile.avatarUrl))
                            Spacer(Modifier.width(10.dp))
                            Text(shown(v.profile.handle, v.profile.names, v.profile.verifiedCouple), Modifier.weight(1f))
                            // The heart appears only for viewers who also liked the story.
                            if (v.liked) Text("❤️ ", fontSize = 16.sp)
                            Text(ago(v.viewedAt), color = Liber.muted)
                        }
                    }
                }
            }
        )
    }

    // Delete story confirmation
    if (confirmDelete)
        // Confirm closes the dialog and runs deleteStoryAction for the item captured in this
        // composition through vm.run, with onBack passed as onOk.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete this story?") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    vm.run(onOk = onBack) { deleteStoryAction(vm, item) }
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } }
        )
}
