/*
 * Builds the creation and social entry points around posts: a drawn chat icon, the create picker
 * sheet, the note dialog and notes row, friend tagging, the new-message friend list and a
 * full-screen video player. Several screens load friends through vm.api.friends() inside a
 * LaunchedEffect and then filter them on the client by a search query capped at 30 characters.
 * Tagging writes into a SnapshotStateList owned by the caller, and withText turns that same list
 * into a caption. The two helpers at the end work as a pair for uploads: fileSize reads a content
 * URI's byte count and uriBody streams that URI as an OkHttp request body.
 */
package com.valsarel.app.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.Slideshow
import androidx.compose.material.icons.filled.StickyNote2
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.FriendEntry
import com.valsarel.app.data.FriendsResp
import com.valsarel.app.data.MiniProfile
import com.valsarel.app.data.NoteItem
import com.valsarel.app.ui.theme.Liber
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/**
 * Built on first access and reused after that; the viewport matches the default size, so one path
 * unit is one dp.
 */
val liberChatIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "LiberChat",
        defaultWidth = 24.0.dp,
        defaultHeight = 24.0.dp,
        viewportWidth = 24.0f,
        viewportHeight = 24.0f
    ).apply {
        // Even-odd filling makes the second closed contour a hole cut through the first, instead
        // of painting over it.
        path(
            fill = SolidColor(Color(0xFF000000)),
            pathFillType = PathFillType.EvenOdd
        ) {
            // The outer contour starts at the top centre and runs through four curves around a
            // 24-unit box, with a tail that reaches down to the lower left at (4.2, 22.3).
            moveTo(x = 12.0f, y = 1.5f)
            curveTo(x1 = 17.25f, y1 = 1.5f, x2 = 21.5f, y2 = 5.5f, x3 = 21.5f, y3 = 11.0f)
            curveTo(x1 = 21.5f, y1 = 16.5f, x2 = 17.25f, y2 = 20.5f, x3 = 12.0f, y3 = 20.5f)
            curveTo(x1 = 10.9f, y1 = 20.5f, x2 = 9.85f, y2 = 20.32f, x3 = 8.9f, y3 = 20.0f)
            lineTo(x = 4.2f, y = 22.3f)
            lineTo(x = 5.0f, y = 17.8f)
            curveTo(x1 = 3.4f, y1 = 16.1f, x2 = 2.5f, y2 = 13.7f, x3 = 2.5f, y3 = 11.0f)
            curveTo(x1 = 2.5f, y1 = 5.5f, x2 = 6.75f, y2 = 1.5f, x3 = 12.0f, y3 = 1.5f)
            close()

            // The inner contour is symmetrical about x = 12, with its point at (12, 15.6) and its
            // upper dip at (12, 8.9); this is the region left unfilled.
            moveTo(x = 12.0f, y = 15.6f)
            lineTo(x = 7.9f, y = 11.6f)
            curveTo(x1 = 6.8f, y1 = 10.5f, x2 = 6.9f, y2 = 8.7f, x3 = 8.2f, y3 = 7.9f)
            curveTo(x1 = 9.4f, y1 = 7.2f, x2 = 10.9f, y2 = 7.6f, x3 = 12.0f, y3 = 8.9f)
            curveTo(x1 = 13.1f, y1 = 7.6f, x2 = 14.6f, y2 = 7.2f, x3 = 15.8f, y3 = 7.9f)
            curveTo(x1 = 17.1f, y1 = 8.7f, x2 = 17.2f, y2 = 10.5f, x3 = 16.1f, y3 = 11.6f)
            close()
        }
    }.build()
}


// ── Create (+) ────────────────────────────────────────────────────────────

/** The create picker presented as a half-screen sheet. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateSheet(onPick: (Route) -> Unit, onOpenNote: () -> Unit, onDismiss: () -> Unit) {
    // Only a swipe or an outside tap reaches onDismiss here; choosing an option calls onPick or
    // onNote and leaves any closing of the sheet to the caller.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Liber.surface) {
        CreateOptions(onPick = onPick, onNote = onOpenNote)
    }
}

/**
 * Has no container of its own, so it can be placed inside the sheet or anywhere else. Four rows
 * hand a Route to onPick, while Note goes through the separate onNote callback.
 */
@Composable
fun CreateOptions(onPick: (Route) -> Unit, onNote: () -> Unit) {
    Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 12.dp)) {
        Text("Create", color = Liber.text, style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp))
        CreateRow(Icons.Filled.Article, Liber.rose, "Post",
            "Share photos, a video (up to 10 min) or text") { onPick(Route.CreatePost) }
        CreateRow(Icons.Filled.AddPhotoAlternate, Color(0xFF8E44AD), "Story", "A photo for 24 hours") { onPick(Route.CreateStory) }
        CreateRow(Icons.Filled.Slideshow, Color(0xFFE4405F), "Reel", "A short video, up to 90 seconds") { onPick(Route.CreateReel) }
        CreateRow(Icons.Filled.Videocam, Color(0xFFE41E3F), "Live", "Go live – faces are pixelated on your phone") { onPick(Route.GoLive) }
        CreateRow(Icons.Filled.StickyNote2, Color(0xFF31A24C), "Note", "A short status for your friends, 24 hours") { onNote() }
    }
}

@Composable
private fun CreateRow(icon: ImageVector, tint: Color, title: String, sub: String, onClick: () -> Unit) {
    // The click target is the whole padded row, not only the icon, so any tap on the row runs the
    // option.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The circular backdrop uses the icon's own tint at 12% alpha, so every option colours its
        // icon and its badge from the one tint value.
        Box(Modifier.size(44.dp).clip(CircleShape).background(tint.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center) {
            Icon(icon, null, tint = tint, modifier = Modifier.size(24.dp))
        }
        Spacer(Modifier.width(14.dp))
        Column {
            Text(title, color = Liber.text, style = MaterialTheme.typography.titleMedium)
            Text(sub, color = Liber.muted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

// ── Notes ──────────────────────────────────────────────────────────────────

/** Compose / replace your note. Shown as a dialog. Up to 60 chars. */
@Composable
fun NoteDialog(vm: AppViewModel, current: NoteItem?, onDone: () -> Unit) {
    // Seeded from current only when first composed, because remember has no key; a later change to
    // current does not reset the text that has been typed.
    var text by remember { mutableStateOf(current?.text ?: "") }
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text(if (current == null) "Share a note" else "Your note") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Longer input is cut to its first 60 characters, so a 75-character paste keeps
                // 60. The counter below shows the untrimmed length.
                Field(text, { text = it.take(60) }, "What's on your mind?")
                Text("${text.length}/60 · friends see it above their chats for 24 hours",
                    color = Liber.muted, style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val t = text.trim()
                if (t.isNotEmpty()) vm.run(onOk = { vm.setToast("Note shared"); onDone() }) {
                    // Sends the trimmed text. Text that is blank after trimming sends nothing and
                    // leaves the dialog open.
                    vm.api.setNote(t)
                }
            }) { Text("Share") }
        },
        dismissButton = {
            Row(verticalAlignment = Alignment.Top) {
                // Remove appears only when a note already exists, and it closes the dialog only
                // when the delete succeeds.
                if (current != null) TextButton(onClick = {
                    vm.run(onOk = onDone) { vm.api.deleteNote() }
                }) { Text("Remove") }
                TextButton(onClick = onDone) { Text("Cancel") }
            }
        },
    )
}

/** Row of note bubbles: your own first, then your friends, those with a note first.
 *  Tapping your bubble calls [onMine], a friend's calls [onFriend]. */
@Composable
fun NotesRow(
    vm: AppViewModel,
    notes: List<NoteItem>,
    friends: List<FriendEntry>,
    onlineIds: Set<String>,
    onMine: (NoteItem?) -> Unit,
    onFriend: (MiniProfile) -> Unit,
) {
    // Your own note is the first item flagged mine. For friends, associateBy keeps the last note
    // seen for each profile id.
    val mine = notes.firstOrNull { it.mine }
    val byProfile = notes.filter { !it.mine }.associateBy { it.profile.id }
    // Friends who have a note come first.
    val people = friends.map { it.profile }.sortedByDescending { byProfile.containsKey(it.id) }
    LazyRow(contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Your own bubble always comes first. With no note of your own it shows the muted
        // placeholder "Your note" and passes null to onMine.
        item { MyNoteItem(vm, mine, onMine).invoke(this) }
        // Keys are profile ids, so each friend's id must be unique within the row.
        items(people.size, key = { people[it].id }) { i ->
            NotesRowItemContent(people, vm, byProfile, onlineIds, onFriend).invoke(this, i)
        }
    }
}

/** Single bubble: rounded card with the note text above a small avatar circle. */
@Composable
internal fun NoteBubble(
    vm: AppViewModel,
    profile: MiniProfile?,
    text: String?,
    isMe: Boolean,
    online: Boolean,
    onClick: () -> Unit,
) {
    // The fixed 76 dp width keeps the bubbles evenly spaced and caps how wide the note text can
    // grow.
    Column(Modifier.width(76.dp).clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(contentAlignment = Alignment.BottomCenter) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The 30 dp minimum height reserves room for the note even when there is none,
                // which keeps every avatar on the same line.
                Box(Modifier.heightIn(min = 30.dp), contentAlignment = Alignment.BottomCenter) {
                    if (text != null) {
                        Text(text,
                            Modifier.widthIn(max = 76.dp).clip(RoundedCornerShape(12.dp)).background(Liber.surface)
                                .border(1.dp, Liber.line, RoundedCornerShape(12.dp))
                                .padding(horizontal = 6.dp, vertical = 3.dp),
                            color = if (isMe && text == "Your note") Liber.muted else Liber.text,
                            style = MaterialTheme.typography.bodySmall, maxLines = 2)
                    }
                }
                Spacer(Modifier.height(2.dp))
                // With no profile, such as your own bubble when you have no note, the avatar gets
                // an empty handle and the kind "SINGLE".
                Avatar(profile?.handle ?: "", profile?.kind ?: "SINGLE", 58, img(vm, profile?.avatarUrl), online)
            }
        }
        // Friends are labelled with shown(...). The label is an empty string when there is no
        // profile or when shown returns null.
        val name = if (isMe) "You" else profile?.let { shown(it.handle, it.names, it.verifiedCouple) } ?: ""
        Text(name, color = Liber.text, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

// ── Tag friends ─────────────────────────────────────────────────────────────

/** Lets the author tag people; the picker lists friends only. */
@Composable
fun TagPicker(vm: AppViewModel, selected: SnapshotStateList<MiniProfile>) {
    // Only the picker's open flag lives here. The tagged people live in the caller's selected
    // list, so they survive the dialog closing.
    var open by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        // joinToString's default ", " separator lists every tagged handle in the button label.
        GhostButton(if (selected.isEmpty()) "👥  Tag friends" else "👥  Tagged: ${selected.joinToString { it.handle }}",
            Modifier.fillMaxWidth(), color = Liber.rose) { open = true }
    }
    // friends and q are remembered inside this branch, so closing the dialog drops them; reopening
    // it reloads friends and clears the search.
    if (open) {
        var friends by remember { mutableStateOf<List<FriendEntry>?>(null) }
        var q by remember { mutableStateOf("") }
        // Runs once each time the dialog opens. A failed request becomes an empty list, which
        // shows the "Add friends first" message.
        LaunchedEffect(Unit) { friends = runCatching { vm.api.friends().friends }.getOrElse { emptyList() } }
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { TextButton(onClick = { open = false }) { Text("Done") } },
            title = { Text("Tag friends") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    Field(q, { q = it.take(30) }, "Search friends")
                    val list = friends
                    // null means the request has not returned. Empty covers both having no friends
                    // and a failed load.
                    when {
                        list == null -> Text("Loading…", color = Liber.muted)
                        list.isEmpty() -> Text("You can tag friends only. Add friends first.", color = Liber.muted)
                        else -> LazyColumn(Modifier.heightIn(max = 340.dp)) {
                            // Matches only the handle, as a case-insensitive substring of the
                            // trimmed query. A blank query lists every friend, and display names
                            // are not searched.
                            val shownFriends = list.filter { q.isBlank() || it.profile.handle.contains(q.trim(), true) }
                            items(shownFriends.size, TagPickerKeyIndex({ it.profile.id }, shownFriends), TagPickerContentTypeIndex(TagPickerNullContentType, shownFriends)) {
                                TagPickerItemContent(shownFriends, selected, vm).invoke(this, it)
                            }
                        }
                    }
                }
            },
        )
    }
}

/** Caption for the tagged people, e.g. "with <handle> and 2 others". */
fun withText(tagged: List<MiniProfile>): String? = when (tagged.size) {
    // Returns null for nobody, so the caller can leave the caption out. Examples: [a] gives "with
    // a", [a, b] gives "with a and b", and four people give "with a and 3 others".
    0 -> null
    1 -> "with ${tagged[0].handle}"
    2 -> "with ${tagged[0].handle} and ${tagged[1].handle}"
    else -> "with ${tagged[0].handle} and ${tagged.size - 1} others"
}

/** Pick a friend to message; typing filters friends by handle. */
@Composable
fun NewMessageScreen(vm: AppViewModel, open: (Route) -> Unit, onBack: () -> Unit) {
    // resp stays null while loading, and also after a failed request because getOrNull swallows
    // the error; in both cases only the search bar shows.
    var resp by remember { mutableStateOf<FriendsResp?>(null) }
    var q by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        resp = runCatching { vm.api.friends() }.getOrNull()
        // Runs only after the friends call returns, so the field gets focus after loading, and any
        // exception from requestFocus is swallowed.
        runCatching { focus.requestFocus() }
    }
    Column(Modifier.fillMaxSize().background(Liber.surface)) {
        TopBar("New message", onBack)
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("To:", color = Liber.muted)
            Spacer(Modifier.width(8.dp))
            // The query is capped at 30 characters, the same as the tag search.
            BasicTextField(q, { q = it.take(30) }, singleLine = true, cursorBrush = SolidColor(Liber.rose), modifier = Modifier.weight(1f).focusRequester(focus),
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = Liber.text),
                decorationBox = { inner ->
                    Box {
                        // The hint is drawn under the inner text field and only while the query is
                        // empty.
                        if (q.isEmpty()) Text("Search friends", color = Liber.muted)
                        inner()
                    }
                })
        }
        HorizontalDivider(color = Liber.line)
        LazyColumn(Modifier.fillMaxSize()) {
            // Returning from the builder while loading leaves the list with no items at all.
            val r = resp ?: return@LazyColumn  // still loading
            // Counts both kinds of pending request; for example 2 incoming plus 1 awaiting you
            // shows "Friend requests (3)", and tapping it opens the Friends route.
            val invites = r.incoming.size + r.awaitingYou.size
            if (invites > 0) {
                item {
                    Text("Friend requests ($invites)", color = Liber.rose,
                        modifier = Modifier.fillMaxWidth().clickable { open(Route.Friends) }
                            .padding(horizontal = 14.dp, vertical = 10.dp))
                }
            }
            val list = r.friends.filter { q.isBlank() || it.profile.handle.contains(q.trim(), true) }
            // The empty check uses the unfiltered list, so a search that matches nobody still
            // shows "Message your friends." with no rows under it.
            if (r.friends.isEmpty()) item {
                Text("No friends yet. Add friends to message them.", color = Liber.muted,
                    modifier = Modifier.fillMaxWidth().clickable { open(Route.Friends) }
                        .padding(horizontal = 14.dp, vertical = 10.dp))
            }
            else item { Text("Message your friends.", color = Liber.muted, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) }
            // Tapping a friend opens the chat that openChat returns for that friend.
            val rows = NewMessageItem(list, vm, open)
            items(list.size, key = { list[it].profile.id }) { rows.invoke(this, it) }
        }
    }
}

// ── Video player (full feed video) ──────────────────────────────────────────
// Plays through the API's OkHttp client; no player is created in previews.

@androidx.annotation.OptIn(UnstableApi::class)
@Composable
fun VideoPlayerScreen(vm: AppViewModel, url: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // In inspection mode (previews), no ExoPlayer is built, and the screen shows only the black
    // background and the back button.
    val preview = LocalInspectionMode.current
    // remember has no key, so one player lives for the whole screen, and a new url passed to this
    // screen does not rebuild it.
    val player = if (preview) null else remember {
        ExoPlayer.Builder(ctx)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(OkHttpDataSource.Factory(vm.api.http))
            )
            .build().also {
                // The url is resolved through vm.api.mediaUrl first. prepare starts loading, and
                // playWhenReady makes playback begin as soon as enough is buffered.
                it.setMediaItem(MediaItem.fromUri(vm.api.mediaUrl(url))); it.prepare()
                it.playWhenReady = true
            }
    }
    // Releases the single remembered player when the screen leaves composition. Without this the
    // decoder and network resources would stay held.
    DisposableEffect(Unit) { onDispose { player?.release() } }
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        if (player != null) AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { PlayerView(it).apply { useController = true; this.player = player } },
        )
        // Declared after the player view so it is drawn above it.
        IconButton(onClick = onBack, modifier = Modifier.padding(8.dp)) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color.White) }
    }
}

/**
 * Streams a content URI as an upload body without reading the whole file into memory.
 */
fun uriBody(ctx: Context, uri: Uri, size: Long): RequestBody = object : RequestBody() {
    override fun contentType() = "video/*".toMediaType()
    // A size of zero or less reports -1, which OkHttp treats as an unknown length; fileSize
    // returns 0 when it cannot tell.
    override fun contentLength() = if (size > 0) size else -1L
    override fun writeTo(sink: BufferedSink) {
        // Opens a fresh stream on every call, so OkHttp can write the body more than once. use
        // closes the source, and a null stream from the resolver throws.
        ctx.contentResolver.openInputStream(uri)!!.source().use { sink.writeAll(it) }
    }
}

/**
 * Reads the SIZE column from the provider. A null cursor or a cursor with no rows gives 0, which
 * uriBody then sends as an unknown length.
 */
fun fileSize(ctx: Context, uri: Uri): Long =
    ctx.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
        ?.use { if (it.moveToFirst()) it.getLong(0) else 0L } ?: 0L
