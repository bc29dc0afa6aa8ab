/*
 * A post and what hangs off it: the card of the feed and the profile pages, its comments, who
 * reacted, sending it to a chat, one post on its own, my posts, its photos full screen, hiding
 * more areas on a photo, and the report and delete dialogs.
 */
package com.valsarel.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.CommentItem
import com.valsarel.app.data.FriendEntry
import com.valsarel.app.data.Labels
import com.valsarel.app.data.PostItem
import com.valsarel.app.data.ReactionEntry
import com.valsarel.app.ui.theme.Liber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The reactions a post can get, by the key the server keeps, in the order the picker shows them. */
val REACTIONS: Map<String, String> = linkedMapOf(
    "LIKE" to "👍", "LOVE" to "❤️", "HAHA" to "😂", "WOW" to "😮", "SAD" to "😢", "ANGRY" to "😡",
)

/** Reacts to [p] with [key] and hands the post with the new counts to [onChange]. */
internal fun reactToPost(key: String, scope: CoroutineScope, vm: AppViewModel, p: PostItem, onChange: (PostItem) -> Unit) =
    scope.launch {
        // The react call and the copy stay in one try, so a failed call leaves the card as it was:
        // onChange is skipped and only the toast shows.
        try {
            val r = vm.api.react(p.id, key)
            // The server's count, liked flag and my reaction replace the local ones. The reaction
            // strip puts my reaction first, drops repeats and keeps three. For example, LOVE with
            // an old strip of [LIKE, LOVE, HAHA] gives [LOVE, LIKE, HAHA]. A null myReaction
            // leaves the first three of the old strip.
            onChange(p.copy(likes = r.likes, likedByMe = r.liked, myReaction = r.myReaction,
                reactions = (listOfNotNull(r.myReaction) + p.reactions).distinct().take(3)))
        } catch (e: ApiException) {
            // Only ApiException is caught; any other exception leaves the launched coroutine
            // unhandled here.
            vm.setToast(e.message)
        }
    }

/**
 * One post: who and where, the text, the photos and videos (or the Facebook/Instagram video), the
 * reactions and comments, and its menu. [onChange] gets the post back after a change made here.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PostCard(vm: AppViewModel, p: PostItem, open: (Route) -> Unit, onChange: (PostItem) -> Unit,
             onReport: (() -> Unit)? = null, onDelete: (() -> Unit)? = null) {
    // Tied to this card's place in composition, so reaction requests launched from it are
    // cancelled when the card leaves the screen.
    val scope = rememberCoroutineScope()
    // Three flags drive the three popups of the card: the overflow menu, the reaction picker and
    // the delete dialog.
    var menu by remember { mutableStateOf(false) }
    var picking by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Null when vm.me is null; it is only read by the Untag check below.
    val myId = vm.me?.profileId
    Column(Modifier.fillMaxWidth().background(Liber.surface)) {
        Row(Modifier.fillMaxWidth().padding(start = 12.dp, top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            val author = p.profile
            // With no profile on the post the avatar still shows but a tap does nothing.
            Box(Modifier.clickable { author?.let { open(Route.Profile(it.handle)) } }) {
                // Missing profile data falls back to an empty handle and the SINGLE kind at size
                // 40.
                Avatar(author?.handle ?: "", author?.kind ?: "SINGLE", 40, img(vm, author?.avatarUrl))
            }
            Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                Text(author?.let { shown(it.handle, it.names, it.verifiedCouple) } ?: "", color = Liber.text, fontWeight = FontWeight.SemiBold)
                // The subtitle joins only the parts that exist with " · ". An empty ago() result
                // becomes null so no leading separator appears. For example, "2h" with feeling
                // "happy" and no location or music gives "2h · feeling happy".
                Text(listOfNotNull(ago(p.publishedAt ?: p.createdAt).ifEmpty { null }, p.feeling?.let { "feeling $it" },
                    p.location?.let { "📍 $it" }, p.music?.let { "🎵 $it" }).joinToString(" · "),
                    color = Liber.muted, style = MaterialTheme.typography.bodySmall)
                // The tagged line is shown only when withText returns non-null.
                withText(p.tagged)?.let { Text(it, color = Liber.muted, style = MaterialTheme.typography.bodySmall) }
            }
            Box {
                IconButton(onClick = { menu = true }) { Icon(Icons.Filled.MoreVert, "More", tint = Liber.muted) }
                DropdownMenu(menu, { menu = false }) {
                    // Offered only on my own posts that have at least one non-video item. It opens
                    // the same PublishPreview route as Publish below.
                    if (p.mine && p.media.any { it.kind != "VIDEO" }) DropdownMenuItem({ Text("Hide more areas") }, {
                        menu = false; open(Route.PublishPreview(p.id))
                    })
                    // Publish is offered only for my post in READY status.
                    if (p.mine && p.status == "READY") DropdownMenuItem({ Text("Publish") }, { menu = false; open(Route.PublishPreview(p.id)) })
                    // Offered when any media item is flagged noBlur. The onOk block marks the
                    // local copy IN_REVIEW and clears noBlur on every item, so this entry
                    // disappears from the menu.
                    if (p.mine && p.media.any { it.noBlur }) DropdownMenuItem({ Text("Blur faces") }, {
                        menu = false
                        vm.run(onOk = {
                            vm.setToast("Our team blurs the faces before it shows again")
                            onChange(p.copy(status = "IN_REVIEW", media = p.media.map { it.copy(noBlur = false) }))
                        }) { blurFaces(vm, p) }
                    })
                    // Offered only on someone else's post where my profile id is among the tagged.
                    // The onOk block removes every tag entry with my id from the local copy.
                    if (!p.mine && p.tagged.any { it.id == myId }) DropdownMenuItem({ Text("Untag me") }, {
                        menu = false
                        vm.run(onOk = { onChange(p.copy(tagged = p.tagged.filter { it.id != myId })) }) { vm.api.untagMe(p.id) }
                    })
                    // Report and Delete appear only when the caller passes the matching lambda.
                    // Delete does not call onDelete directly; it raises the confirm dialog first.
                    onReport?.let { report -> DropdownMenuItem({ Text("Report") }, { menu = false; report() }) }
                    onDelete?.let { DropdownMenuItem({ Text("Delete", color = Liber.danger) }, { menu = false; confirmDelete = true }) }
                }
            }
        }
        p.caption?.let { Text(it, Modifier.padding(horizontal = 12.dp, vertical = 6.dp), color = Liber.text) }
        // Any status other than PUBLISHED adds a warning line built from the status and the reject
        // reason.
        if (p.status != "PUBLISHED") Text(statusText(p.status, p.rejectReason), Modifier.padding(horizontal = 12.dp),
            color = Liber.warn, style = MaterialTheme.typography.bodySmall)
        if (p.media.isNotEmpty()) {
            // Only non-video items with a non-null url go into this list, so its indexes can
            // differ from media indexes. For example, media [photo, video, photo] gives two
            // photos.
            val photos = p.media.filter { it.kind != "VIDEO" }.mapNotNull { it.url }
            LazyRow(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Items are keyed by media id, and Compose lazy lists reject duplicate keys, so
                // ids must be unique within a post. PostCardMediaItem returns a lambda called with
                // the row scope and the item index.
                items(p.media.size, key = { p.media[it].id }) { PostCardMediaItem(p.media, photos, open, vm).invoke(this, it) }
            }
        }
        p.link?.let { LinkVideoCard(it) }
        // The counts row is left out entirely when the post has no likes and no comments.
        if (p.likes > 0 || p.comments > 0) Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
            // Reaction keys without an emoji in REACTIONS are dropped. For example, strip [LOVE,
            // LIKE] with 5 likes reads "❤️👍 5" and opens the reactions list on tap.
            if (p.likes > 0) Text(p.reactions.mapNotNull { REACTIONS[it] }.joinToString("") + " ${p.likes}",
                Modifier.clickable { open(Route.Reactions(p.id)) }, color = Liber.muted)
            // An empty weighted box pushes the comment count to the right edge.
            Box(Modifier.weight(1f))
            // For example, 1 gives "1 comment" and 3 gives "3 comments".
            if (p.comments > 0) Text("${p.comments} comment" + (if (p.comments > 1) "s" else ""),
                Modifier.clickable { open(Route.Comments(p.id)) }, color = Liber.muted)
        }
        HorizontalDivider(color = Liber.line)
        Row(Modifier.fillMaxWidth()) {
            val mine = p.myReaction
            Box(Modifier.weight(1f)) {
                Text(if (p.likedByMe) "${REACTIONS[mine] ?: "👍"} ${mine?.lowercase()?.replaceFirstChar { it.uppercase() } ?: "Like"}" else "👍 Like",
                    Modifier.fillMaxWidth().combinedClickable(onLongClick = { picking = true }) {
                        if (!p.likedByMe) ReactToPost("LIKE", scope, vm, p, onChange).invoke()
                        else vm.run { val r = vm.api.unreact(p.id); onChange(p.copy(likes = r.likes, likedByMe = r.liked, myReaction = r.myReaction)) }
                    }.padding(12.dp), color = if (p.likedByMe) Liber.rose else Liber.muted, fontWeight = FontWeight.SemiBold)
                // The picker is anchored to the like box. It lists REACTIONS in insertion order,
                // which linkedMapOf keeps.
                DropdownMenu(picking, { picking = false }) {
                    Row {
                        REACTIONS.forEach { (key, emoji) ->
                            TextButton(onClick = { picking = false; ReactToPost(key, scope, vm, p, onChange).invoke() }) {
                                Text(emoji, style = MaterialTheme.typography.titleLarge)
                            }
                        }
                    }
                }
            }
            Text("💬 Comment", Modifier.weight(1f).clickable { open(Route.Comments(p.id)) }.padding(12.dp), color = Liber.muted, fontWeight = FontWeight.SemiBold)
            // Send opens the friend picker of ShareToScreen for this post id.
            Text("↗ Send", Modifier.weight(1f).clickable { open(Route.ShareTo(p.id)) }.padding(12.dp), color = Liber.muted, fontWeight = FontWeight.SemiBold)
        }
    }
    // The dialog sits outside the card's column but is still composed only while confirmDelete is
    // set. Its text depends on whether my profile is a couple. Confirming closes it before calling
    // onDelete.
    if (confirmDelete) DeleteConfirm("post", vm.me?.profileKind == "COUPLE", { confirmDelete = false }) {
        confirmDelete = false
        onDelete?.invoke()
    }
}

/** Asks before deleting a post or reel; on a couple profile it is gone for both partners. */
@Composable
fun DeleteConfirm(target: String, meIsCouple: Boolean, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Cancel and tapping outside both call onDismiss. Delete only calls onConfirm, so the caller
    // must close the dialog itself, as PostCard does.
    AlertDialog(onDismissRequest = onDismiss,
        title = { Text("Delete this $target?") },
        text = { Text(if (meIsCouple) "It is removed from your couple profile for both of you." else "This can't be undone.") },
        confirmButton = { TextButton(onClick = onConfirm) { Text("Delete", color = Liber.danger) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } })
}

/** Why something is reported, with optional details; a post, a profile or a message, as given. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ReportDialog(vm: AppViewModel, title: String, profileId: String? = null, postId: String? = null, messageId: String? = null, onClose: () -> Unit) {
    // Null until a chip is chosen. The same state objects go to the chips and to the send button,
    // so the button reads what the chips set.
    val reason = remember { mutableStateOf<String?>(null) }
    val details = remember { mutableStateOf("") }
    AlertDialog(onDismissRequest = onClose,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The chips come from Labels.reportReasons.
                    ReportReviewReasonChips(Labels.reportReasons, reason)
                }
                // Input is cut to 500 characters, so longer pasted text is truncated rather than
                // refused.
                Field(details.value, { details.value = it.take(500) }, "Details (optional)", singleLine = false, minLines = 2)
            }
        },
        confirmButton = { ReportSendButton(vm, onClose, profileId, postId, messageId, reason, details) },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } })
}

@Composable
fun ReportButtonLabel() = Text("Send report", color = Liber.danger, fontWeight = FontWeight.Bold)

@Composable
fun CommentsScreen(vm: AppViewModel, postId: String, open: (Route) -> Unit, onBack: () -> Unit) {
    // Used only to reload the list after a comment is sent.
    val scope = rememberCoroutineScope()
    // Null means not loaded yet; the list area stays blank until the first load ends.
    var list by remember { mutableStateOf<List<CommentItem>?>(null) }
    var text by remember { mutableStateOf("") }
    // On failure it toasts and stores an empty list, so a failed load shows the "No comments yet"
    // message.
    val load: suspend () -> Unit = { list = try { vm.api.comments(postId) } catch (e: ApiException) { vm.setToast(e.message); emptyList() } }
    // Reloads whenever postId changes.
    LaunchedEffect(postId) { load() }
    // imePadding lifts the input row above the keyboard.
    Column(Modifier.fillMaxSize().background(Liber.surface).imePadding()) {
        TopBar("Comments", onBack)
        LazyColumn(Modifier.weight(1f)) {
            // While list is null nothing is added to the column, not even the empty message.
            val l = list ?: return@LazyColumn
            if (l.isEmpty()) item { Empty("No comments yet. Say something nice.") }
            // Keyed by comment id, which must be unique in the list.
            items(l, key = { it.id }) { c ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
                    Avatar(c.handle ?: "", c.kind ?: "SINGLE", 36, img(vm, c.avatarUrl))
                    Column(Modifier.padding(start = 10.dp)) {
                        Text(c.handle ?: "", Modifier.clickable(onClick = CommentProfileClick(c, open)), color = Liber.text, fontWeight = FontWeight.SemiBold)
                        Text(c.body, color = Liber.text)
                        Text(ago(c.createdAt), color = Liber.muted, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The draft is cut to 1000 characters.
            Field(text, { text = it.take(1000) }, "Write a comment…", Modifier.weight(1f))
            // Send is enabled only for non-blank text and posts it trimmed. The onOk block clears
            // the draft and reloads the whole list instead of appending the new comment.
            TextButton(enabled = text.isNotBlank(), onClick = {
                val t = text.trim()
                vm.run(onOk = { text = ""; scope.launch { load() } }) { postComment(vm, postId, t) }
            }) { Text("Send") }
        }
    }
}

@Composable
fun ReactionsScreen(vm: AppViewModel, postId: String, open: (Route) -> Unit, onBack: () -> Unit) {
    var list by remember { mutableStateOf<List<ReactionEntry>?>(null) }
    // Same failure handling as the comments list: toast, then an empty list.
    LaunchedEffect(postId) { list = try { vm.api.reactions(postId) } catch (e: ApiException) { vm.setToast(e.message); emptyList() } }
    Column(Modifier.fillMaxSize().background(Liber.surface)) {
        TopBar("Reactions", onBack)
        LazyColumn {
            // orEmpty() shows nothing while loading, and no empty message follows. Keys are
            // profile ids, so each profile must appear at most once.
            items(list.orEmpty(), key = { it.profile.id }) { r ->
                Row(Modifier.fillMaxWidth().clickable(onClick = ReactionProfileClick(open, r)).padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Avatar(r.profile.handle, r.profile.kind, 44, img(vm, r.profile.avatarUrl))
                    Text(shown(r.profile.handle, r.profile.names, r.profile.verifiedCouple), Modifier.weight(1f).padding(horizontal = 12.dp), color = Liber.text)
                    // An unknown reaction key falls back to 👍.
                    Text(REACTIONS[r.reaction] ?: "👍", style = MaterialTheme.typography.titleLarge)
                }
            }
        }
    }
}

/** Sends the post into the chat with a friend (the chat is opened first when there is none yet). */
@Composable
fun ShareToScreen(vm: AppViewModel, postId: String, onBack: () -> Unit) {
    var friends by remember { mutableStateOf<List<FriendEntry>?>(null) }
    // Loads once per visit. A failure toasts and leaves the "Add friends" message.
    LaunchedEffect(Unit) { friends = try { vm.api.friends().friends } catch (e: ApiException) { vm.setToast(e.message); emptyList() } }
    Column(Modifier.fillMaxSize().background(Liber.surface)) {
        TopBar("Send to", onBack)
        LazyColumn {
            // Nothing is listed until the friends load finishes.
            val list = friends ?: return@LazyColumn
            if (list.isEmpty()) item { Empty("Add friends to send them posts.") }
            items(list, key = { it.profile.id }) { f ->
                Row(Modifier.fillMaxWidth().clickable {
                    // openChat runs first and its id is the target of sharePost, so a failing
                    // openChat means nothing is shared. The onOk block toasts "Sent" and leaves
                    // the screen.
                    vm.run(onOk = { vm.setToast("Sent"); onBack() }) { vm.api.sharePost(vm.api.openChat(f.profile.id).id, postId) }
                }.padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Avatar(f.profile.handle, f.profile.kind, 44, img(vm, f.profile.avatarUrl))
                    Text(shown(f.profile.handle, f.profile.names, f.profile.verifiedCouple), Modifier.padding(horizontal = 12.dp), color = Liber.text)
                }
            }
        }
    }
}

@Composable
fun PostViewScreen(vm: AppViewModel, postId: String, open: (Route) -> Unit, onBack: () -> Unit) {
    // Holds a MutableState rather than a plain post so the same state can be handed to
    // PostViewItem along with its current value.
    var post by remember { mutableStateOf<MutableState<PostItem>?>(null) }
    LaunchedEffect(postId) {
        // If the post cannot be loaded the screen toasts and goes back at once.
        try { post = mutableStateOf(vm.api.post(postId)) } catch (e: ApiException) { vm.setToast(e.message); onBack() }
    }
    Column(Modifier.fillMaxSize().background(Liber.bg)) {
        TopBar("Post", onBack)
        // Shows a spinner until the post arrives; the Box's Unit is the value returned from the
        // Column lambda.
        val state = post ?: return@Column Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = Liber.rose) }
        LazyColumn { item { PostViewItem(vm, state.value, open, state).invoke(this) } }
    }
}

/** (Re)loads my posts into [posts]. */
internal fun myPostsScreenLoad(scope: CoroutineScope, posts: SnapshotStateList<PostItem>, vm: AppViewModel) {
    // Fetches before clearing, so a failed load keeps the current contents of posts instead of
    // emptying them.
    scope.launch {
        try {
            val mine = vm.api.myPosts()
            // Clear and addAll replace the list in place, so composables holding this
            // SnapshotStateList see the new items.
            posts.clear(); posts.addAll(mine)
        } catch (e: ApiException) {
            vm.setToast(e.message)
        }
    }
}

@Composable
fun MyPostsScreen(vm: AppViewModel, open: (Route) -> Unit, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // A SnapshotStateList, so adding or removing posts recomposes the list without a new object.
    val posts = remember { mutableStateListOf<PostItem>() }
    // Loads once on entry, through the same scope the items receive.
    LaunchedEffect(Unit) { myPostsScreenLoad(scope, posts, vm) }
    Column(Modifier.fillMaxSize().background(Liber.bg)) {
        TopBar("My posts", onBack)
        LazyColumn {
            // The empty item also shows while the first load is still running, because posts
            // starts empty.
            if (posts.isEmpty()) item(content = emptyPostsItem(true))
            // Keyed by post id. MyPostsItem returns a lambda called with the item scope and index.
            items(posts.size, key = { posts[it].id }) { MyPostsItem(posts, vm, open, scope, posts)(this, it) }
        }
    }
}

/** Photos full screen: swipe between them, pinch or double-tap to zoom. */
@Composable
fun PhotoViewerScreen(vm: AppViewModel, urls: List<String>, start: Int, onBack: () -> Unit) {
    // Opens on page start, with one page per url.
    val pager = rememberPagerState(start) { urls.size }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        HorizontalPager(pager, Modifier.fillMaxSize()) { i ->
            var zoom by remember { mutableFloatStateOf(1f) }
            var pan by remember { mutableStateOf(Offset.Zero) }
            // Two handlers share zoom and pan: the loop below for pinch and pan, and a double tap
            // that resets a zoomed photo to 1 or zooms an unzoomed one to 2.5. graphicsLayer then
            // scales and shifts the image by them.
            NetImage(img(vm, urls[i], 0), "Photo ${i + 1}", Modifier.fillMaxSize()
                .pointerInput(Unit) {
                    // Two fingers zoom; once zoomed one finger pans, else it swipes to the next photo.
                    awaitEachGesture {
                        // requireUnconsumed = false starts the gesture even if another handler
                        // already consumed the first touch.
                        awaitFirstDown(requireUnconsumed = false)
                        do {
                            val event = awaitPointerEvent()
                            // Only with two or more fingers, or once zoomed past 1.01, does this
                            // handler act. Otherwise the events stay unconsumed and the pager can
                            // swipe.
                            if (event.changes.size > 1 || zoom > 1.01f) {
                                // Zoom is clamped to 1..5. For example, 2 times a pinch factor of
                                // 3 gives 6, kept at 5.
                                zoom = (zoom * event.calculateZoom()).coerceIn(1f, 5f)
                                // Pan builds up only while zoomed, and drops back to zero when the
                                // zoom returns to about 1.
                                pan = if (zoom > 1.01f) pan + event.calculatePan() else Offset.Zero
                                // Consuming the changes keeps the pager from swiping while zoomed
                                // or pinching.
                                event.changes.forEach { it.consume() }
                            }
                        } while (event.changes.any { it.pressed })
                    }
                }
                .pointerInput(Unit) { detectTapGestures(onDoubleTap = { if (zoom > 1.01f) { zoom = 1f; pan = Offset.Zero } else zoom = 2.5f }) }
                .graphicsLayer { scaleX = zoom; scaleY = zoom; translationX = pan.x; translationY = pan.y },
                ContentScale.Fit)
        }
        // Drawn after the pager, so the back button and counter sit on top of the photo.
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White) }
            // A 1-based counter, shown only when there is more than one photo, for example "2 /
            // 5".
            if (urls.size > 1) Text("${pager.currentPage + 1} / ${urls.size}", color = Color.White)
        }
    }
}

/** Marks more areas to pixelate on a photo of my post or my story, on the server's copy. */
@Composable
fun HideAreasScreen(vm: AppViewModel, r: Route.HideAreas, onBack: () -> Unit) {
    // Null until the photo is loaded; the picker area stays empty until then.
    var bmp by remember { mutableStateOf<Bitmap?>(null) }
    // The marked squares as float arrays, sent as lists of floats.
    val boxes = remember { mutableStateListOf<FloatArray>() }
    // Starts at 0.18, the value of the M chip, so M shows as selected at first.
    val size = remember { mutableStateOf(0.18f) }
    // Set while the request runs so Done cannot be pressed again.
    var busy by remember { mutableStateOf(false) }
    // Loads off the main thread. A null result toasts and leaves the screen.
    LaunchedEffect(r.url) {
        bmp = withContext(Dispatchers.IO) { loadProfilePhoto(vm, r.url) }
        if (bmp == null) { vm.setToast("Could not open the photo"); onBack() }
    }
    Column(Modifier.fillMaxSize().background(Liber.surface)) {
        TopBar("Hide more areas", onBack) {
            // Done needs at least one marked square and no request in flight.
            TextButton(enabled = boxes.isNotEmpty() && !busy, onClick = {
                busy = true
                val marks = boxes.map { it.toList() }
                vm.run(onOk = { vm.setToast("Areas hidden"); onBack() }) {
                    // The finally block clears busy whether the call succeeds or throws.
                    try {
                        // A story id picks the story endpoint; otherwise the post and media ids
                        // choose the photo.
                        if (r.storyId != null) vm.api.hideStoryAreas(r.storyId, marks) else vm.api.hideAreas(r.postId, r.mediaId, marks)
                    } finally { busy = false }
                }
            }) { Text("Done") }
        }
        Text("Tap what to hide (a tattoo, a sign…). Tap a square again to remove it.", Modifier.padding(12.dp), color = Liber.muted)
        // AreaPickerContent gets the route's ratio, the bitmap, the shared size state and the
        // boxes list, and is drawn only once the bitmap exists.
        BoxWithConstraints(Modifier.fillMaxWidth()) { bmp?.let { with(AreaPickerContent(r.ratio, it, size, boxes)) { invoke() } } }
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Size:", color = Liber.muted)
            // A chip is selected when size equals its value exactly. This holds because the
            // default and the chips use the same float literals.
            listOf("S" to 0.10f, "M" to 0.18f, "L" to 0.30f).forEach { (label, frac) -> Chip(label, size.value == frac, { size.value = frac }) }
        }
    }
}
