/*
 * Shows the conversation list, with friends' notes, a stories row and an active-now row above it,
 * and a dialog for deleting a chat. ChatsScreen keeps everything in remembered states. Its
 * LaunchedEffect starts chatsScreenLoad, which fills the conversations, friends, request counts
 * and notes in three independent coroutines. It then fetches stories and hands the same states to
 * ChatsScreenEventCollector, so live events update the lists already on screen. A long press puts
 * a conversation into `deleting`, which opens the dialog; confirming calls clearChat and then
 * reloads through chatsScreenLoad. chatActiveNowBody adds one list item that fetches who is online
 * and lays them out in a horizontal row.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ActivePerson
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.Conversation
import com.valsarel.app.data.FriendEntry
import com.valsarel.app.data.NoteItem
import com.valsarel.app.data.StoryGroup
import com.valsarel.app.ui.theme.Liber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** How a list of people is ordered; the active-now row keeps the server's order. */
enum class DiscoverSort { ACTIVE }

/**
 * The conversations (Tab.CHATS, and Route.Chats with a back arrow): avatar and online state, last
 * message and unread count, kept fresh by the live channel; a long press offers to delete a chat.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatsScreen(vm: AppViewModel, open: (Route) -> Unit, back: (() -> Unit)?) {
    // Tied to the composition, so work started from the dialog's button keeps running after the
    // dialog closes and stops when the screen leaves.
    val scope = rememberCoroutineScope()
    val list = remember { mutableStateOf<List<Conversation>>(emptyList()) }
    val friends = remember { mutableStateOf<List<FriendEntry>>(emptyList()) }
    val waitingPartner = remember { mutableStateOf(0) }
    val toConfirm = remember { mutableStateOf(0) }
    val notes = remember { mutableStateOf<List<NoteItem>>(emptyList()) }
    val stories = remember { mutableStateOf<List<StoryGroup>>(emptyList()) }
    // A non-null conversation shows the delete dialog below; ChatsDeleteAction sets it on a long
    // press, and every dialog button sets it back to null.
    val deleting = remember { mutableStateOf<Conversation?>(null) }
    // Created inside remember, so the row object and the states handed to it are built once per
    // screen, not on every recomposition.
    val activeNow = remember {
        ChatActiveNowBody(
            mutableStateOf(false), vm, open, mutableStateOf(false), mutableStateOf(false), mutableStateOf(DiscoverSort.ACTIVE),
            mutableStateOf(""), mutableStateOf(null), mutableStateOf(Tab.CHATS), mutableStateOf(null), mutableStateOf(null), mutableStateOf(""),
        )
    }
    // The Unit key runs this once per time the screen enters composition. The loads are started as
    // child coroutines before collect, because collect suspends for as long as the event flow
    // runs; leaving the screen cancels all of them.
    LaunchedEffect(Unit) {
        chatsScreenLoad(this, vm, list, friends, waitingPartner, toConfirm, notes)
        // If the stories call fails, the list stays empty and the stories item is not added.
        launch { runCatching { vm.api.stories() }.onSuccess { stories.value = it } }
        vm.live.events.collect(ChatsScreenEventCollector(this, vm, list, friends, waitingPartner, toConfirm, notes))
    }
    Column(Modifier.fillMaxSize().background(Liber.surface)) {
        val newMessage: @Composable () -> Unit = {
            IconButton(onClick = { open(Route.NewMessage) }) { Icon(Icons.Filled.Edit, "New message", tint = Liber.text) }
        }
        // With a back action this is the pushed route, with a top bar and arrow; without one it is
        // the tab, with a plain title row. Both offer the same new-message button.
        if (back != null) TopBar("Chats", back) { newMessage() }
        else Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Chats", Modifier.weight(1f), color = Liber.text, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            newMessage()
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // Friends' notes (a tap opens the chat with them), then the stories row.
            item("notes") {
                // Online status comes only from the conversations' presence, so a friend counts as
                // online here only if they also have a conversation in the list.
                val online = list.value.filter { it.presence?.online == true }.map { it.profile.id }.toSet()
                FeedNotes(vm, notes, friends.value, online) { vm.run { openPersonChat(vm, it.id, open) } }
            }
            // The stories item exists only while there are stories, so the list has no empty gap
            // for them.
            if (stories.value.isNotEmpty()) item("stories") {
                val row = ChatStoriesItem(stories.value, { ChatsOpenStoriesAction(it, open)() }, vm)
                LazyRow(contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(stories.value.size) { with(row) { invoke(it) } }
                }
            }
            activeNow(this)
            val chats = list.value
            // The empty-state item uses the friend list and both request counts to pick its
            // advice. The same counts feed it whether they came from the load or from a live
            // event.
            if (chats.isEmpty()) item {
                with(ChatsEmptyItem(open, friends.value, waitingPartner.value, toConfirm.value)) { Content() }
            }
            // Keying rows by conversation id keeps each row's identity when live events reorder
            // the list. ChatsNullContentType returns null for every row, so all rows share one
            // content type.
            items(chats.size, key = ChatsItemKey({ it.id }, chats), contentType = ChatsItemContentType(ChatsNullContentType, chats)) { i ->
                val c = chats[i]
                Row(
                    Modifier.fillMaxWidth()
                        .combinedClickable(onClick = ChatsOpenAction(open, c), onLongClick = ChatsDeleteAction(c, deleting))
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Avatar(c.profile.handle, c.profile.kind, 52, img(vm, c.profile.avatarUrl), online = c.presence?.online == true)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        // One unread message or more makes both the name and the preview bold.
                        val bold = if (c.unread > 0) FontWeight.Bold else FontWeight.Normal
                        Text(shown(c.profile.handle, c.profile.names, c.profile.verifiedCouple), color = Liber.text, fontWeight = bold, maxLines = 1)
                        // Own messages get a "You: " prefix, and a last message with no text reads
                        // "Message deleted". With no last message the preview is empty, so the
                        // line reads " · 5m"; if the time is missing too, ago gives "" and the
                        // line is " · ".
                        val last = c.lastMessage?.let { (if (it.mine) "You: " else "") + (it.text ?: "Message deleted") } ?: ""
                        Text("$last · ${ago(c.lastMessageAt)}", color = if (c.unread > 0) Liber.text else Liber.muted, fontWeight = bold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                    }
                    CountBadge(c.unread)
                }
            }
        }
    }
    // Confirming clears `deleting` before launching, so the dialog closes at once while the delete
    // runs.
    deleting.value?.let { c ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = { Text("Delete this chat?") },
            text = { Text("Its messages go from your chats. ${shown(c.profile.handle, c.profile.names)} keeps theirs.") },
            confirmButton = {
                TextButton(onClick = {
                    deleting.value = null
                    scope.launch {
                        // An ApiException becomes a toast. The reload below runs in both cases, so
                        // the list ends up showing what the server now holds.
                        try {
                            clearChat(vm, c)
                        } catch (e: ApiException) {
                            vm.toast = e.message
                        }
                        // Reloads through the screen's scope, not the LaunchedEffect's; the live
                        // collector started there keeps running.
                        chatsScreenLoad(scope, vm, list, friends, waitingPartner, toConfirm, notes)
                    }
                }) { Text("Delete", color = Liber.danger) }
            },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("Cancel") } },
        )
    }
}

/**
 * Loads what the chats list shows: the conversations, friends (for the empty state's advice), the
 * requests still waiting on me or my partner, and friends' notes. A failed part keeps what it had.
 */
fun chatsScreenLoad(
    scope: CoroutineScope,
    vm: AppViewModel,
    list: MutableState<List<Conversation>>,
    friends: MutableState<List<FriendEntry>>,
    waitingPartner: MutableState<Int>,
    toConfirm: MutableState<Int>,
    notes: MutableState<List<NoteItem>>,
) {
    // Each part loads on its own. A failure leaves that state's earlier value, and the other parts
    // still load.
    scope.launch { runCatching { vm.api.conversations() }.onSuccess { list.value = it } }
    scope.launch {
        // Example: 2 incoming requests with youApproved, 1 without, and 3 in awaitingYou give
        // waitingPartner 2 and toConfirm 4.
        runCatching { vm.api.friends() }.onSuccess { r ->
            friends.value = r.friends
            // Requests I accepted that wait for my partner's OK, and the ones still to confirm.
            waitingPartner.value = r.incoming.count { it.youApproved }
            toConfirm.value = r.incoming.count { !it.youApproved } + r.awaitingYou.size
        }
    }
    scope.launch { runCatching { vm.api.notes() }.onSuccess { notes.value = it } }
}

/** The active-now row: people online now; a friend's face opens the chat, anyone else's the profile. */
@Suppress("UNUSED_PARAMETER")
fun chatActiveNowBody(
    expanded: MutableState<Boolean>, model: AppViewModel, onOpen: (Route) -> Unit, showHistory: MutableState<Boolean>,
    showFilter: MutableState<Boolean>, sortMode: MutableState<DiscoverSort>, query: MutableState<String>,
    pendingMessage: MutableState<ActivePerson?>, selectedTab: MutableState<Tab>, lastSeen: MutableState<String?>,
    showDialog: MutableState<ActivePerson?>, draft: MutableState<String>, lazyListScope: LazyListScope,
) = lazyListScope.item {
    // The people list lives inside the item's composition. If the item is scrolled away and
    // disposed, it starts empty again when it comes back.
    var people by remember { mutableStateOf<List<ActivePerson>>(emptyList()) }
    // Fetched when the item is first composed. On failure the list stays empty and the row does
    // not show.
    LaunchedEffect(Unit) { runCatching { model.api.activeNow() }.onSuccess { people = it } }
    if (people.isNotEmpty()) {
        LazyRow(contentPadding = PaddingValues(8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Rows are keyed by person id, and ActiveNowNullContentType gives all of them one
            // content type.
            items(people.size, key = ActiveNowItemKey({ it.id }, people), contentType = ActiveNowItemContentType(ActiveNowNullContentType, people)) {
                ActiveNowItem(people, model, onOpen).Content(it)
            }
        }
    }
}
