package com.valsarel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.FriendEntry
import com.valsarel.app.data.GroupCard
import com.valsarel.app.data.GroupChatRow
import com.valsarel.app.data.GroupDetail
import com.valsarel.app.data.GroupInvite
import com.valsarel.app.data.GroupMessage
import com.valsarel.app.data.GroupRequestRow
import com.valsarel.app.ui.theme.Liber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Who a group is for, in words. */
fun audienceLabel(a: String): String = when (a) {
    "COUPLES" -> "Couples only"
    "SINGLES" -> "Singles only"
    else -> "Couples & singles"
}

/** The chips of the audience filter, as a chip row's content. */
internal fun AudienceChipRowContent(audience: MutableState<String?>): @Composable RowScope.() -> Unit = { AudienceChips(audience) }

/** Loads my pending invites and group chats, and on the "find" tab the directory for the audience filter. */
internal fun loadGroupsScreen(
    scope: CoroutineScope, vm: AppViewModel, invites: MutableState<List<GroupInvite>>, tab: MutableState<Int>,
    chats: MutableState<List<GroupChatRow>>, audience: MutableState<String?>, found: MutableState<List<GroupCard>>,
) {
    scope.launch {
        try {
            invites.value = vm.api.groupInvites()
            chats.value = vm.api.groupChats()
            if (tab.value == 1) found.value = vm.api.groups(audience.value)
        } catch (e: ApiException) {
            vm.setToast(e.message)
        }
    }
}

/** A white rounded panel that can be tapped. */
@Composable
private fun Panel(onClick: (() -> Unit)? = null, content: @Composable () -> Unit) = Column(
    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Liber.surface)
        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(14.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp),
) { content() }

@Composable
fun GroupsScreen(vm: AppViewModel, open: (Route) -> Unit, back: () -> Unit) {
    val scope = rememberCoroutineScope()
    val invites = remember { mutableStateOf(emptyList<GroupInvite>()) }
    val tab = remember { mutableStateOf(0) }
    val chats = remember { mutableStateOf(emptyList<GroupChatRow>()) }
    val audience = remember { mutableStateOf<String?>(null) }
    val found = remember { mutableStateOf(emptyList<GroupCard>()) }
    LaunchedEffect(tab.value, audience.value) { LoadGroupsCallback(scope, vm, invites, tab, chats, audience, found)() }
    Column(Modifier.fillMaxSize().background(Liber.bg)) {
        TopBar("Groups", back) {
            IconButton({ open(Route.CreateGroup) }) { Icon(Icons.Filled.Add, "Create group", tint = Liber.rose) }
        }
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Chip("My groups", tab.value == 0, { tab.value = 0 })
            Chip("Find groups", tab.value == 1, { tab.value = 1 })
        }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (tab.value == 1) {
                GroupDirectoryScreenContent(audience, found, { id -> open(Route.GroupInfo(id)) }, invites, tab, chats, vm, scope)(this)
                return@LazyColumn
            }
            inviteItems(invites.value, vm, scope, invites, tab, chats, audience, found)
            items(chats.value, key = { it.id }) { g ->
                Panel(OpenGroupChat(open, g)) {
                    Text(g.name, style = MaterialTheme.typography.titleMedium)
                    g.last?.let { Text("${it.text ?: "Message deleted"} · ${ago(it.at)}", color = Liber.muted, maxLines = 1) }
                }
            }
            if (chats.value.isEmpty() && invites.value.isEmpty()) item { GroupsEmptyItem(tab) }
        }
    }
}

/** The directory: the audience filter, then each group with a way to join it; [openGroup] opens a group's page. */
internal fun groupDirectoryScreenContent(
    audience: MutableState<String?>, found: MutableState<List<GroupCard>>, openGroup: (String) -> Unit,
    invites: MutableState<List<GroupInvite>>, tab: MutableState<Int>, chats: MutableState<List<GroupChatRow>>,
    vm: AppViewModel, scope: CoroutineScope, listScope: LazyListScope,
) = with(listScope) {
    item { AudienceChipsItem(audience)(this) }
    if (found.value.isEmpty()) item { Empty("No groups here yet. Make the first one!", Icons.Filled.Groups) }
    items(found.value, key = { it.id }) { g ->
        Panel({ openGroup(g.id) }) {
            Text(g.name, style = MaterialTheme.typography.titleMedium)
            Text(listOfNotNull(audienceLabel(g.audience), g.city, "${g.members} members").joinToString(" · "), color = Liber.muted)
            g.about?.let { Text(it, maxLines = 2) }
            when (g.myStatus) {
                "MEMBER" -> Text("You are a member", color = Liber.ok)
                "REQUESTED" -> Text("Request sent", color = Liber.warn)
                else -> GhostButton(if (g.approval) "Ask to join" else "Join") {
                    vm.run(onOk = LoadGroupsCallback(scope, vm, invites, tab, chats, audience, found)) { vm.api.joinGroup(g.id) }
                }
            }
        }
    }
}

@Composable
fun CreateGroupScreen(vm: AppViewModel, back: () -> Unit, onCreated: (String) -> Unit) {
    val name = remember { mutableStateOf("") }
    val about = remember { mutableStateOf("") }
    val city = remember { mutableStateOf("") }
    val audience = remember { mutableStateOf("MIXED") }
    val approval = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(Liber.bg)) {
        TopBar("New group", back)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Field(name.value, { name.value = it.take(60) }, "Group name")
            Field(about.value, { about.value = it }, "About the group", singleLine = false, minLines = 3)
            Field(city.value, { city.value = it }, "City")
            Text("Who is it for", style = MaterialTheme.typography.labelLarge)
            ChipRow { listOf("COUPLES", "SINGLES", "MIXED").forEach { a -> Chip(audienceLabel(a), audience.value == a, { audience.value = a }) } }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("I approve each new member", Modifier.weight(1f))
                Switch(approval.value, { approval.value = it })
            }
            PrimaryButton("Create group", Modifier.fillMaxWidth(), enabled = name.value.isNotBlank(), loading = busy.value) {
                busy.value = true
                vm.run { CreateGroupTask(vm, onCreated, name, about, city, audience, approval, busy)() }
            }
        }
    }
}

@Composable
fun GroupInfoScreen(vm: AppViewModel, groupId: String, open: (Route) -> Unit, back: () -> Unit) {
    var loaded by remember { mutableStateOf<GroupDetail?>(null) }
    LaunchedEffect(groupId) {
        try { loaded = vm.api.group(groupId) } catch (e: ApiException) { vm.setToast(e.message) }
    }
    loaded?.let { GroupInfo(vm, remember(it) { mutableStateOf(it) }, open, back) } ?: TopBar("Group", back)
}

@Composable
private fun GroupInfo(vm: AppViewModel, state: MutableState<GroupDetail>, open: (Route) -> Unit, back: () -> Unit) {
    val scope = rememberCoroutineScope()
    val g = state.value
    val confirming = remember { mutableStateOf(false) }
    val deciding = remember { mutableStateOf<String?>(null) }
    val requestsShown = remember { mutableStateOf(false) }
    var inviting by remember { mutableStateOf(false) }
    val requests = remember(g.requests) { g.requests.toMutableStateList() }
    val reload: () -> Unit = { scope.launch { runCatching { vm.api.group(g.id) }.onSuccess { state.value = it } } }
    Column(Modifier.fillMaxSize().background(Liber.bg)) {
        TopBar(g.name, back)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                Panel {
                    g.about?.let { Text(it) }
                    Text(listOfNotNull(audienceLabel(g.audience), g.city, "${g.memberCount} members").joinToString(" · "), color = Liber.muted)
                    g.owner?.let { Text("Owner: ${shown(it.handle, it.names)}", color = Liber.muted) }
                }
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    when {
                        g.myStatus == "INVITED" -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            PrimaryButton("Accept invite", Modifier.weight(1f)) { vm.run(onOk = reload) { acceptGroupInvite(vm, g) } }
                            GhostButton("Decline", Modifier.weight(1f), Liber.muted) { vm.run(onOk = reload) { declineGroupInvite(vm, g) } }
                        }
                        g.myStatus == "MEMBER" -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            PrimaryButton("Open chat", Modifier.weight(1f)) { open(Route.GroupChat(g.id)) }
                            GhostButton(if (g.mine) "Close group" else "Leave group", Modifier.weight(1f), Liber.danger) { confirming.value = true }
                        }
                        g.myStatus == "REQUESTED" -> Banner("Your request to join waits for the owner.", Liber.warn)
                        g.canJoin -> PrimaryButton(if (g.approval) "Ask to join" else "Join group", Modifier.fillMaxWidth()) { vm.run { joinGroup(vm, g, state) } }
                    }
                    if (g.mine) {
                        GhostButton("Invite friends", Modifier.fillMaxWidth()) { inviting = true }
                        if (requests.isNotEmpty()) GhostButton("Join requests (${requests.size})", Modifier.fillMaxWidth()) { requestsShown.value = true }
                    }
                }
            }
            item { SectionTitle("Members") }
            items(g.members, key = { it.profile.id }) { m ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(m.profile.handle, m.profile.kind, 36, img(vm, m.profile.avatarUrl))
                    Spacer(Modifier.width(10.dp))
                    Text(shown(m.profile.handle, m.profile.names), Modifier.weight(1f).clickable { open(Route.Profile(m.profile.handle)) })
                    if (m.role == "OWNER") Text("Owner", color = Liber.muted)
                }
            }
            if (g.events.isNotEmpty()) item { SectionTitle("Events") }
            items(g.events, key = { it.id }) { e -> EventCardView(vm, e, onClick = EventOpenClickAction(open, e)) }
        }
    }
    if (confirming.value) AlertDialog(
        onDismissRequest = { confirming.value = false },
        title = { Text(if (g.mine) "Close this group?" else "Leave this group?") },
        text = { Text(if (g.mine) "The group and its chat end for everyone." else "You can ask to join again later.") },
        confirmButton = { TextButton(LeaveOrCloseGroup(vm, scope, g.id, back, confirming, g)) { Text(if (g.mine) "Yes, close it" else "Leave", color = Liber.danger) } },
        dismissButton = { TextButton({ confirming.value = false }) { Text("Cancel", color = Liber.muted) } },
    )
    if (requestsShown.value) AlertDialog(
        onDismissRequest = { requestsShown.value = false },
        title = { Text("Join requests") },
        text = { LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), content = ManageGroupRequestsSheetContent(requests, state, scope, vm, g.id, deciding, requestsShown)) },
        confirmButton = { TextButton({ requestsShown.value = false }) { Text("Done", color = Liber.rose) } },
    )
    if (inviting) InviteFriendsDialog(vm, g) { inviting = false }
}

/** The confirmed leave (a member) or close (the owner) of the group; [callback] then leaves its page. */
internal fun leaveOrCloseGroup(
    vm: AppViewModel, scope: CoroutineScope, groupId: String, callback: () -> Unit, state: MutableState<Boolean>, detail: GroupDetail,
) {
    state.value = false
    scope.launch {
        try {
            if (detail.mine) closeGroup(vm, groupId) else leaveGroup(vm, detail)
            callback()
        } catch (e: ApiException) {
            vm.setToast(e.message)
        }
    }
}

/**
 * The owner's list of join requests, each to accept or decline; the list closes itself ([showing])
 * after the last one. A failed decision reloads the group, whose requests may have changed.
 */
internal fun manageGroupRequestsSheetContent(
    requests: SnapshotStateList<GroupRequestRow>, state: MutableState<GroupDetail>, scope: CoroutineScope, vm: AppViewModel,
    groupId: String, deciding: MutableState<String?>, showing: MutableState<Boolean>, listScope: LazyListScope,
) = with(listScope) {
    items(requests, key = { it.profile.id }) { row ->
        val decide = { accept: Boolean ->
            deciding.value = row.profile.id
            scope.launch {
                try {
                    if (accept) acceptGroupRequest(vm, state.value, row, state) else declineGroupRequest(vm, state.value, row, state)
                    requests.remove(row)
                    if (requests.isEmpty()) showing.value = false
                } catch (e: ApiException) {
                    vm.setToast(e.message)
                    runCatching { vm.api.group(groupId) }.onSuccess { state.value = it }
                } finally {
                    deciding.value = null
                }
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(shown(row.profile.handle, row.profile.names), fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton({ decide(true) }, enabled = deciding.value == null) { Text("Accept", color = Liber.rose) }
                TextButton({ decide(false) }, enabled = deciding.value == null) { Text("Decline", color = Liber.muted) }
            }
        }
    }
}

/** The owner's dialog to invite friends to the group. */
@Composable
private fun InviteFriendsDialog(vm: AppViewModel, g: GroupDetail, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val sent = remember { mutableStateListOf<String>() }
    var friends by remember { mutableStateOf(emptyList<FriendEntry>()) }
    LaunchedEffect(Unit) { runCatching { vm.api.friends().friends }.onSuccess { friends = it } }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Invite friends") },
        text = {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item { InviteFriendsDialogNote(g)(this) }
                items(friends.size, InviteFriendsDialogItemKey({ (it as FriendEntry).profile.id }, friends)) { i -> InviteFriendsDialogItem(friends, vm, sent, scope, g)(this, i) }
            }
        },
        confirmButton = { TextButton(onClose) { Text("Done", color = Liber.rose) } },
    )
}

@Composable
fun GroupChatScreen(vm: AppViewModel, groupId: String, open: (Route) -> Unit, back: () -> Unit) {
    val scope = rememberCoroutineScope()
    val msgs = remember { mutableStateListOf<GroupMessage>() }
    val before = remember { mutableStateOf<String?>(null) }
    val owner = remember { mutableStateOf(false) }
    val actionFor = remember { mutableStateOf<GroupMessage?>(null) }
    val text = remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    LaunchedEffect(groupId) {
        try {
            val g = vm.api.group(groupId)
            name = g.name
            owner.value = g.mine
            val page = vm.api.groupMessages(groupId)
            msgs.addAll(page.items)
            before.value = page.nextBefore
            if (msgs.isNotEmpty()) listState.scrollToItem(msgs.size)
        } catch (e: ApiException) {
            vm.setToast(e.message)
        }
        vm.live.events.collect(GroupChatEventCollector(groupId, this, msgs, listState, vm))
    }
    Column(Modifier.fillMaxSize().background(Liber.bg)) {
        TopBar(name, back) {
            IconButton({ open(Route.GroupInfo(groupId)) }) { Icon(Icons.Filled.Info, "Group info", tint = Liber.muted) }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), listState, PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (before.value != null) item { LoadOlderMessagesItem(scope, vm, groupId, before, msgs)(this) }
            items(msgs.size, GroupChatItemKey({ it.id }, msgs), GroupChatItemContentType(GroupChatNullContentType(), msgs)) { i ->
                GroupChatItemContent(msgs, owner, actionFor)(this, i)
            }
        }
        Row(Modifier.fillMaxWidth().background(Liber.surface).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Field(text.value, { text.value = it }, "Message", Modifier.weight(1f))
            IconButton({
                val t = text.value.trim()
                text.value = ""
                scope.launch { sendChatMessage(vm, groupId, t, msgs, listState, text) }
            }, enabled = text.value.isNotBlank()) { Icon(Icons.AutoMirrored.Filled.Send, "Send", tint = Liber.rose) }
        }
    }
    actionFor.value?.let { m ->
        AlertDialog(
            onDismissRequest = { actionFor.value = null },
            title = { Text("Delete this message?") },
            text = { Text("It is removed for everyone in the group.") },
            confirmButton = {
                TextButton({
                    actionFor.value = null
                    scope.launch {
                        try {
                            deleteMessage(vm, groupId, m)
                            val i = msgs.indexOfFirst { it.id == m.id }
                            if (i >= 0) msgs[i] = msgs[i].copy(text = null, deleted = true)
                        } catch (e: ApiException) {
                            vm.setToast(e.message)
                        }
                    }
                }) { Text("Delete", color = Liber.danger) }
            },
            dismissButton = { TextButton({ actionFor.value = null }) { Text("Cancel", color = Liber.muted) } },
        )
    }
}
