package com.valsarel.app.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import com.valsarel.app.AppViewModel
import com.valsarel.app.Sounds
import com.valsarel.app.chat.VoicePlayer
import com.valsarel.app.chat.VoiceRecorder
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.ChatMessage
import com.valsarel.app.data.ChatReply
import com.valsarel.app.data.Conversation
import com.valsarel.app.data.Labels
import com.valsarel.app.ui.theme.Liber
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

private val QUICK_REACTIONS = listOf("\u2764\ufe0f", "😂", "😮", "😢", "😡", "👍")

/**
 * One conversation: the header with presence and "typing…", calls and the chat menu; the
 * messages, page by page; the composer for text, photos and voice notes; and the message sheet.
 */
@Composable
fun ChatScreen(vm: AppViewModel, conversationId: String, open: (Route) -> Unit, back: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val conv = remember { mutableStateOf<Conversation?>(null) }
    val msgs = remember { mutableStateListOf<ChatMessage>() }
    val before = remember { mutableStateOf<String?>(null) }
    val seenUpTo = remember { mutableStateOf<String?>(null) }
    val deliveredUpTo = remember { mutableStateOf<String?>(null) }
    val typingUntil = remember { mutableStateOf(0L) }
    val replyingTo = remember { mutableStateOf<ChatMessage?>(null) }
    val actionFor = remember { mutableStateOf<ChatMessage?>(null) }
    val viewing = remember { mutableStateOf<ImageBitmap?>(null) }
    val playing = remember { mutableStateOf<String?>(null) }
    val pickedPhoto = remember { mutableStateOf<ByteArray?>(null) }
    val viewOnce = remember { mutableStateOf(true) }
    val blurFaces = remember { mutableStateOf(true) }
    val recorder = remember { VoiceRecorder(ctx) }
    var recording by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    var text by remember { mutableStateOf("") }
    var lastTyping by remember { mutableStateOf(0L) }
    // What the list builder also carries and this screen leaves unset: no emoji picker, delete
    // dialog, editing or profile sheet.
    val idle = remember { mutableStateOf(false) }
    val noMessage = remember { mutableStateOf<ChatMessage?>(null) }

    DisposableEffect(conversationId) {
        vm.openConversation = conversationId
        ChatScreenViewModelDisposable(vm)
    }
    DisposableEffect(recorder) { ChatScreenRecorderDisposable(recorder) }
    LaunchedEffect(conversationId) {
        try {
            conv.value = vm.api.conversation(conversationId)
            val page = vm.api.messages(conversationId)
            msgs.clear()
            msgs.addAll(page.items)
            before.value = page.nextBefore
            seenUpTo.value = page.seenUpTo
            deliveredUpTo.value = page.deliveredUpTo
            listState.scrollToItem(msgs.size)
        } catch (e: ApiException) {
            vm.toast = e.message
        }
        markRead(vm, scope, conversationId)
        vm.live.events.collect(ChatEventCollector(conversationId, this, listState, msgs, vm, typingUntil, scope, seenUpTo, deliveredUpTo, conv))
    }

    fun startRecording() {
        try {
            recorder.start()
            recording = true
        } catch (e: Exception) {
            vm.toast = "The microphone could not start."
        }
    }
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording() else vm.toast = "Allow the microphone to record a voice note"
    }
    var callKind by remember { mutableStateOf("AUDIO") }
    val callPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        val c = conv.value
        if (res.values.all { it } && c != null) vm.calls.start(conversationId, callKind, c.profile)
        else vm.toast = "Allow the microphone" + (if (callKind == "VIDEO") " and camera" else "") + " to call"
    }
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { pickPhoto(ctx, uri, pickedPhoto, viewOnce, blurFaces) }
    }

    fun call(kind: String) {
        val c = conv.value ?: return
        callKind = kind
        if (vm.calls.hasPermissions(kind)) vm.calls.start(conversationId, kind, c.profile)
        else callPermissions.launch(if (kind == "VIDEO") arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA) else arrayOf(Manifest.permission.RECORD_AUDIO))
    }

    fun send() {
        val t = text.trim()
        if (t.isEmpty()) return
        val reply = replyingTo.value
        text = ""
        replyingTo.value = null
        // Shown at once as "sending"; the server's message takes its place.
        val local = ChatMessage(
            id = "local-${System.nanoTime()}", conversationId = conversationId, kind = "TEXT", text = t,
            senderProfileId = vm.me?.profileId.orEmpty(), senderUserId = vm.me?.id.orEmpty(), fromMe = true, ours = true,
            createdAt = Instant.now().toString(), reply = reply?.let { ChatReply(it.id, it.kind, it.text.orEmpty(), it.fromMe, it.senderName) },
        )
        msgs.add(local)
        scope.launch {
            try {
                val sent = vm.api.sendMessage(conversationId, t, reply?.id)
                msgs.remove(local)
                msgs.upsert(sent)
                Sounds.sent()
            } catch (e: ApiException) {
                msgs.remove(local)
                text = t
                vm.toast = e.message
            }
            listState.animateScrollToItem(msgs.size)
        }
    }

    Column(Modifier.fillMaxSize().background(Liber.surface)) {
        ChatHeader(vm, conv, typingUntil.value, open, back, ::call, scope) {
            msgs.clear()
            before.value = null
        }
        HorizontalDivider(color = Liber.line)
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth().padding(horizontal = 8.dp),
            state = listState,
            content = ChatLazyListBody(
                conv.value, msgs, replyingTo, scope, vm, conversationId, false, text, idle, actionFor, open, listState,
                noMessage, noMessage, actionFor, idle, seenUpTo, before, deliveredUpTo, viewing, playing,
            ),
        )
        replyingTo.value?.let { r ->
            Row(Modifier.fillMaxWidth().background(Liber.bg).padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Replying to " + (if (r.fromMe) "yourself" else r.senderName ?: "them"), color = Liber.rose, style = MaterialTheme.typography.labelMedium)
                    Text(r.text ?: kindLabel(r.kind), color = Liber.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                IconButton(onClick = { replyingTo.value = null }) { Icon(Icons.Filled.Close, "Cancel reply", tint = Liber.muted) }
            }
        }
        val c = conv.value
        when {
            c != null && !c.canSend -> Text("You can message friends only.", Modifier.fillMaxWidth().padding(16.dp), color = Liber.muted)
            recording -> Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("● Recording…", Modifier.weight(1f).padding(start = 8.dp), color = Liber.danger)
                TextButton(onClick = { recorder.cancel(); recording = false }) { Text("Cancel") }
                TextButton(onClick = {
                    recording = false
                    val reply = replyingTo.value
                    val (bytes, ms) = recorder.stop() ?: return@TextButton
                    replyingTo.value = null
                    scope.launch {
                        try {
                            msgs.upsert(vm.api.sendVoice(conversationId, bytes, ms, reply?.id))
                            Sounds.sent()
                            listState.animateScrollToItem(msgs.size)
                        } catch (e: ApiException) {
                            vm.toast = e.message
                        }
                    }
                }) { Text("Send voice note") }
            }
            else -> Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
                    Icon(Icons.Filled.Image, "Send a photo", tint = Liber.rose)
                }
                TextField(
                    value = text,
                    onValueChange = {
                        text = it.take(4000)
                        // Tells the other side at most every 3 s while typing goes on.
                        val now = System.currentTimeMillis()
                        if (now - lastTyping > 3_000) {
                            lastTyping = now
                            vm.live.send(buildJsonObject { put("type", "typing"); put("conversationId", conversationId) })
                        }
                    },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Message") },
                    maxLines = 5,
                )
                IconButton(onClick = {
                    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) startRecording()
                    else micPermission.launch(Manifest.permission.RECORD_AUDIO)
                }) { Icon(Icons.Filled.Mic, "Record a voice note", tint = Liber.rose) }
                IconButton(onClick = ::send) { Icon(Icons.AutoMirrored.Filled.Send, "Send", tint = Liber.rose) }
            }
        }
    }

    actionFor.value?.let { m -> MessageSheet(vm, m, conv.value, scope, msgs, replyingTo) { actionFor.value = null } }
    pickedPhoto.value?.let { bytes ->
        AlertDialog(
            onDismissRequest = { pickedPhoto.value = null },
            title = { Text("Send photo") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    remember(bytes) { decodePhoto(bytes) }?.let { Image(it, null, Modifier.fillMaxWidth().height(200.dp)) }
                    OptionRow("View once", viewOnce)
                    OptionRow("Hide faces", blurFaces)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    pickedPhoto.value = null
                    scope.launch { sendPhoto(vm, conversationId, bytes, viewOnce.value, blurFaces.value, listState, msgs, replyingTo) }
                }) { Text("Send") }
            },
            dismissButton = { TextButton(onClick = { pickedPhoto.value = null }) { Text("Cancel") } },
        )
    }
    viewing.value?.let { photo ->
        Dialog(onDismissRequest = { viewing.value = null }) {
            Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.Black).clickable { viewing.value = null }) {
                Image(photo, "Photo", Modifier.fillMaxWidth().height(420.dp))
            }
        }
    }
}

@Composable
private fun OptionRow(label: String, on: MutableState<Boolean>) = Row(verticalAlignment = Alignment.CenterVertically) {
    Text(label, Modifier.weight(1f), color = Liber.text)
    Switch(checked = on.value, onCheckedChange = { on.value = it })
}

/** Back, the other side (a tap opens their profile) with presence or "typing…", the call buttons and the chat menu. */
@Composable
private fun ChatHeader(
    vm: AppViewModel, conv: MutableState<Conversation?>, typingUntil: Long, open: (Route) -> Unit, back: () -> Unit,
    call: (String) -> Unit, scope: CoroutineScope, onCleared: () -> Unit,
) {
    val c = conv.value
    var typing by remember { mutableStateOf(false) }
    LaunchedEffect(typingUntil) {
        val left = typingUntil - System.currentTimeMillis()
        typing = left > 0
        if (left > 0) { delay(left); typing = false }
    }
    var menu by remember { mutableStateOf(false) }
    var confirmClear by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = back) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Liber.text) }
        if (c == null) Spacer(Modifier.weight(1f)) else {
            Row(Modifier.weight(1f).clickable { open(Route.Profile(c.profile.handle)) }, verticalAlignment = Alignment.CenterVertically) {
                Avatar(c.profile.handle, c.profile.kind, 40, img(vm, c.profile.avatarUrl), online = c.presence?.online == true)
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(shown(c.profile.handle, c.profile.names, c.profile.verifiedCouple), color = Liber.text, fontWeight = FontWeight.Bold, maxLines = 1)
                    val status = when {
                        typing -> "typing…"
                        c.presence?.online == true -> "Active now"
                        else -> c.presence?.lastSeenAt?.let { "Last seen ${ago(it)}" }
                    }
                    status?.let { Text(it, color = if (typing) Liber.rose else Liber.muted, style = MaterialTheme.typography.bodySmall) }
                }
            }
            if (c.canSend) {
                IconButton(onClick = { call("AUDIO") }) { Icon(Icons.Filled.Call, "Voice call", tint = Liber.rose) }
                IconButton(onClick = { call("VIDEO") }) { Icon(Icons.Filled.Videocam, "Video call", tint = Liber.rose) }
            }
            Box {
                IconButton(onClick = { menu = true }) { Icon(Icons.Filled.MoreVert, "Chat menu", tint = Liber.text) }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    listOf(0 to "Messages stay", 24 to "Disappear after 24 hours", 168 to "Disappear after 7 days").forEach { (h, label) ->
                        DropdownMenuItem(
                            text = { Text(label + if (c.disappearHours == h) "  ✓" else "") },
                            onClick = {
                                menu = false
                                // The live chat_settings event brings the new setting to this screen too.
                                scope.launch { setDisappearAndUpdate(vm, c, h, conv) }
                            },
                        )
                    }
                    DropdownMenuItem(text = { Text("Clear chat", color = Liber.danger) }, onClick = { menu = false; confirmClear = true })
                }
            }
        }
    }
    if (confirmClear && c != null) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text("Clear this chat?") },
            text = { Text("Its messages go from your chats. ${shown(c.profile.handle, c.profile.names)} keeps theirs.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmClear = false
                    vm.run(onOk = onCleared) { clearChat(vm, c) }
                }) { Text("Clear", color = Liber.danger) }
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("Cancel") } },
        )
    }
}

/** The sheet of one message: quick reactions, reply, copy, then delete (mine, in two steps) or report (theirs). */
@Composable
private fun MessageSheet(
    vm: AppViewModel, m: ChatMessage, c: Conversation?, scope: CoroutineScope, msgs: SnapshotStateList<ChatMessage>,
    replyingTo: MutableState<ChatMessage?>, close: () -> Unit,
) {
    val confirmDelete = remember(m.id) { mutableStateOf(false) }
    var reporting by remember(m.id) { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    Dialog(onDismissRequest = close) {
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Liber.surface).padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            if (reporting) {
                Text("Why are you reporting this message?", color = Liber.text, fontWeight = FontWeight.Bold)
                Labels.reportReasons.forEach { (reason, label) ->
                    SheetRow(label) {
                        close()
                        vm.run(onOk = { vm.toast = "Thanks – our team will review it" }) { vm.api.reportMessage(m.id, reason, null) }
                    }
                }
            } else {
                if (m.kind != "CALL") Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    QUICK_REACTIONS.forEach { e ->
                        Text(e, fontSize = 26.sp, modifier = Modifier.clickable { close(); reactToChatMessage(scope, vm, msgs, m, e) }.padding(4.dp))
                    }
                }
                if (c?.canSend == true && m.kind != "CALL") SheetRow("↩  Reply") { replyingTo.value = m; close() }
                m.text?.let { t -> SheetRow("Copy") { clipboard.setText(AnnotatedString(t)); close() } }
                // My partner's message is our profile's: neither mine to delete nor one to report.
                if (m.fromMe || !m.ours) Row(
                    Modifier.fillMaxWidth().clickable {
                        when {
                            !m.fromMe -> reporting = true
                            !confirmDelete.value -> confirmDelete.value = true
                            else -> {
                                close()
                                vm.run {
                                    deleteChatMessage(vm, m)
                                    val i = msgs.indexOfFirst { it.id == m.id }
                                    if (i >= 0) msgs[i] = msgs[i].copy(text = null, deleted = true, photo = null)
                                }
                            }
                        }
                    }.padding(vertical = 12.dp),
                ) { with(DeleteReportLabel(m, confirmDelete)) { Label() } }
            }
        }
    }
}

@Composable
private fun SheetRow(label: String, onClick: () -> Unit) =
    Text(label, Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp), color = Liber.text)

/**
 * Builds the message list: the earlier-page button and the disappearing notice above the first
 * message, then the rows, so a message's index in the list is its index among the messages.
 */
@Suppress("UNUSED_PARAMETER")
fun chatLazyListBody(
    conversation: Conversation?, messages: SnapshotStateList<ChatMessage>, replyTo: MutableState<ChatMessage?>, scope: CoroutineScope,
    model: AppViewModel, conversationId: String, isGroup: Boolean, draftText: String, showEmojiPicker: MutableState<Boolean>,
    selectedMessage: MutableState<ChatMessage?>, onRoute: (Route) -> Unit, listState: LazyListState, showDeleteDialog: MutableState<ChatMessage?>,
    editingMessage: MutableState<ChatMessage?>, menuTarget: MutableState<ChatMessage?>, showProfile: MutableState<Boolean>,
    lastRead: MutableState<String?>, before: MutableState<String?>, deliveredUpTo: MutableState<String?>,
    viewing: MutableState<ImageBitmap?>, playing: MutableState<String?>, lazyListScope: LazyListScope,
) {
    val now = Instant.now()
    val visible = messages.filter { m -> m.expiresAt?.let { runCatching { Instant.parse(it) > now }.getOrNull() } ?: true }
    val seen = lastRead.value.orEmpty()
    val lastSeenMine = visible.lastOrNull { it.ours && !it.id.startsWith("local-") && seen >= it.createdAt }?.id
    val onOpen: (ChatMessage) -> Unit = { m ->
        when (m.kind) {
            "POST" -> m.meta?.get("postId")?.jsonPrimitive?.contentOrNull?.let { onRoute(Route.PostView(it)) }
            // The story replied to is the other side's when the reply is ours, else mine.
            "STORY_REPLY" -> (if (m.ours) conversation?.profile?.id else model.me?.profileId)?.let { onRoute(Route.Stories(it)) }
        }
    }
    val top: @Composable LazyItemScope.() -> Unit = {
        if (before.value != null) with(LoadMoreButton(scope, model, conversationId, messages, before)) { invoke() }
        if ((conversation?.disappearHours ?: 0) > 0) with(DisappearNotice(conversation)) { invoke() }
    }
    if (visible.isEmpty()) lazyListScope.item { top() }
    val row = ChatMessageItem(
        visible, visible, conversation?.profile?.kind == "COUPLE", conversation, scope, lastSeenMine, replyTo, model,
        selectedMessage, messages, onOpen, listState, viewing, playing, lastRead, deliveredUpTo,
    )
    lazyListScope.items(visible.size, key = ChatScreenItemsKey({ _, m -> (m as ChatMessage).id }, visible), contentType = ChatScreenItemsContentType(visible)) { i ->
        if (i == 0) top()
        row(this, i)
    }
    // The bottom end, after the last message: scrolling to item msgs.size lands here.
    lazyListScope.item { Spacer(Modifier.height(8.dp)) }
}

/** What a message shows inside its bubble, by kind. */
@Composable
fun MessageBody(
    vm: AppViewModel, m: ChatMessage, onOpen: (ChatMessage) -> Unit, onViewPhoto: () -> Unit,
    light: Boolean, playing: Boolean, onPlay: () -> Unit,
) {
    val color = if (light) Liber.onBubbleMine else Liber.text
    val photo = m.photo
    val voice = m.voice
    when {
        m.deleted -> Text("Message deleted", color = Liber.muted, fontStyle = FontStyle.Italic)
        m.kind == "CALL" -> Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(if (m.meta?.get("callKind")?.jsonPrimitive?.contentOrNull == "VIDEO") Icons.Filled.Videocam else Icons.Filled.Call, null,
                tint = if (m.meta?.get("status")?.jsonPrimitive?.contentOrNull == "ENDED") Liber.ok else Liber.danger)
            Spacer(Modifier.width(6.dp))
            Text(m.text ?: "Call", color = Liber.text)
        }
        photo != null -> Column(
            Modifier.size(170.dp, 120.dp).clip(RoundedCornerShape(12.dp)).background(Liber.surfaceHigh)
                .clickable(enabled = photo.available, onClick = onViewPhoto).padding(10.dp),
            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(Icons.Filled.Image, null, tint = Liber.muted)
            Text(
                when {
                    photo.viewOnce && photo.opened -> "Opened"
                    photo.viewOnce && photo.available -> "View-once photo · tap to open"
                    photo.viewOnce -> "View-once photo"
                    photo.available -> "Photo · tap to view"
                    else -> "Photo no longer available"
                },
                color = Liber.text, style = MaterialTheme.typography.bodySmall,
            )
            if ((photo.facesHidden ?: 0) > 0) Text("🛡 Faces hidden", color = Liber.muted, style = MaterialTheme.typography.labelSmall)
        }
        voice != null -> Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onPlay) {
                Icon(if (playing) Icons.Filled.Stop else Icons.Filled.PlayArrow, if (playing) "Stop voice note" else "Play voice note", tint = color)
            }
            val s = voice.durationMs / 1000
            Text("Voice note · %d:%02d".format(s / 60, s % 60), color = color)
        }
        m.kind == "POST" -> Column(Modifier.clickable { onOpen(m) }) {
            Text("Shared a post", color = color, fontWeight = FontWeight.Bold)
            m.text?.let { Text(it, color = color, maxLines = 3, overflow = TextOverflow.Ellipsis) }
            Text("View post ›", color = if (light) color else Liber.rose, style = MaterialTheme.typography.labelMedium)
        }
        m.kind == "STORY_REPLY" -> Text(m.text.orEmpty(), color = color, modifier = Modifier.clickable { onOpen(m) })
        else -> Text(m.text.orEmpty(), color = color)
    }
}

/** The quoted message above a reply. */
@Composable
fun ReplyQuote(reply: ChatReply, light: Boolean, onClick: () -> Unit) {
    val color = if (light) Liber.onBubbleMine else Liber.text
    Column(
        Modifier.padding(bottom = 6.dp).clip(RoundedCornerShape(8.dp))
            .background(if (light) Color.White.copy(alpha = 0.18f) else Liber.surface).clickable(onClick = onClick).padding(8.dp),
    ) {
        Text(if (reply.fromMe) "You" else reply.senderName ?: "Them", color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
        Text(reply.text.ifEmpty { kindLabel(reply.kind) }, color = color.copy(alpha = 0.8f), maxLines = 2, overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall)
    }
}

private fun kindLabel(kind: String) = when (kind) {
    "PHOTO" -> "Photo"
    "VOICE" -> "Voice note"
    "CALL" -> "Call"
    else -> "Message"
}

/** The time in a bubble and, on my side, how far the message got: -1 none, 0 sent, 1 delivered, 2 read, 3 sending. */
@Composable
fun MsgMeta(scope: ColumnScope, createdAt: String, ticks: Int, light: Boolean) = with(scope) {
    val color = if (light) Liber.onBubbleMine.copy(alpha = 0.8f) else Liber.muted
    val tick = when (ticks) {
        0 -> Icons.Filled.Done to "Sent"
        1 -> Icons.Filled.DoneAll to "Delivered"
        2 -> Icons.Filled.DoneAll to "Read"
        3 -> Icons.Filled.Schedule to "Sending"
        else -> null
    }
    Row(Modifier.align(Alignment.End).padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(clock(createdAt), color = color, fontSize = 11.sp)
        tick?.let { (icon, label) ->
            Spacer(Modifier.width(3.dp))
            Icon(icon, label, Modifier.size(14.dp), tint = if (ticks == 2) Color(0xFF4FC3F7) else color)
        }
    }
}

/** The label over a story reply, from whose story it answers. */
fun storyReplyLabel(m: ChatMessage): String? =
    if (m.kind != "STORY_REPLY") null else if (m.ours) "You replied to their story" else "Replied to your story"

/** Minutes from instant [a] to instant [b]; 0 when either can't be read. */
fun minutesBetween(a: String, b: String): Long =
    runCatching { Duration.between(Instant.parse(a), Instant.parse(b)).toMinutes() }.getOrDefault(0)

private fun clock(iso: String): String = runCatching {
    DateTimeFormatter.ofPattern("HH:mm").format(Instant.parse(iso).atZone(ZoneId.systemDefault()))
}.getOrDefault("")

/** "Today 14:05", "Yesterday 09:12", "Mon 18:30" within a week, else "3 Dec 18:30". */
fun dayClock(iso: String): String {
    val at = runCatching { Instant.parse(iso).atZone(ZoneId.systemDefault()) }.getOrNull() ?: return ""
    val days = Duration.between(at.toLocalDate().atStartOfDay(), LocalDate.now().atStartOfDay()).toDays()
    val day = when (days) {
        0L -> "Today"
        1L -> "Yesterday"
        in 2..6 -> DateTimeFormatter.ofPattern("EEE", Locale.ENGLISH).format(at)
        else -> DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH).format(at)
    }
    return "$day ${clock(iso)}"
}

/** Who wrote a couple's message when the name is missing: "SHE", "HE", else blank. */
fun genderWord(gender: String?): String = when (gender) {
    "FEMALE" -> "SHE"
    "MALE" -> "HE"
    else -> ""
}

/** Replaces the message with the same id, or adds it at the end. */
fun SnapshotStateList<ChatMessage>.upsert(m: ChatMessage) {
    val i = indexOfFirst { it.id == m.id }
    if (i >= 0) this[i] = m else add(m)
}

/** Marks the chat read up to now (a failure is left for the next time) and refreshes the badges. */
fun markRead(vm: AppViewModel, scope: CoroutineScope, conversationId: String) {
    scope.launch {
        runCatching { vm.api.markChatRead(conversationId) }
        vm.refreshBadges()
    }
}

/** Sends [emoji] as my reaction (the same one again takes it back) and shows the message's new reactions. */
fun reactToChatMessage(scope: CoroutineScope, vm: AppViewModel, msgs: SnapshotStateList<ChatMessage>, message: ChatMessage, emoji: String) {
    scope.launch {
        try {
            val r = vm.api.reactToMessage(message.id, emoji)
            val i = msgs.indexOfFirst { it.id == r.messageId }
            if (i >= 0) msgs[i] = msgs[i].copy(reactions = r.reactions)
        } catch (e: ApiException) {
            vm.toast = e.message
        }
    }
}

/** Opens a photo in the viewer; a view-once one shows as opened from then on. */
fun openChatPhoto(scope: CoroutineScope, vm: AppViewModel, viewing: MutableState<ImageBitmap?>, msgs: SnapshotStateList<ChatMessage>, message: ChatMessage) {
    val photo = message.photo ?: return
    scope.launch {
        try {
            viewing.value = decodePhoto(vm.api.chatPhoto(message.id))
            if (photo.viewOnce) {
                val i = msgs.indexOfFirst { it.id == message.id }
                if (i >= 0) msgs[i] = msgs[i].copy(photo = photo.copy(opened = true, available = false))
            }
        } catch (e: ApiException) {
            vm.toast = e.message
        }
    }
}

/** Plays a voice note, or stops it when it is the one playing. */
fun playVoiceMessage(scope: CoroutineScope, playing: MutableState<String?>, vm: AppViewModel, message: ChatMessage) {
    if (playing.value == message.id) {
        playing.value = null
        VoicePlayer.stop()
        return
    }
    playing.value = message.id
    scope.launch {
        try {
            VoicePlayer.play(vm.api.chatVoice(message.id))
        } catch (e: ApiException) {
            vm.toast = e.message
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            vm.toast = "This voice note can't be played."
        }
        // Cleared only if this note is still the one playing, so one started meanwhile keeps its state.
        if (playing.value == message.id) playing.value = null
    }
}
