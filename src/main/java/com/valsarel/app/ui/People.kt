/*
 * The Friends tab (PeopleTab): friends' notes, stories and who is online on top, then friend
 * requests, my partner's requests and mine, suggested people and the discover list with its
 * filters. Also the Friends screen, search, and the friends of a profile.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ActivePerson
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.DiscoverItem
import com.valsarel.app.data.FriendReq
import com.valsarel.app.data.FriendsResp
import com.valsarel.app.data.Labels
import com.valsarel.app.data.MiniProfile
import com.valsarel.app.data.NoteItem
import com.valsarel.app.data.SearchItem
import com.valsarel.app.data.StoryGroup
import com.valsarel.app.data.Suggestion
import com.valsarel.app.ui.theme.Liber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Loads once on entry; later changes come from the filter effect, the note dialog and the reloads
 * done by act.
 */
@Composable
fun PeopleTab(vm: AppViewModel, open: (Route) -> Unit) {
    // The scope is handed to the rows and to load, so their requests share this tab's lifetime.
    val scope = rememberCoroutineScope()
    // Null until friends arrive; everything under the top row waits for it.
    val data = remember { mutableStateOf<FriendsResp?>(null) }
    val suggestions = remember { mutableStateOf<List<Suggestion>?>(null) }
    // stories, notes and active start empty, so the top row draws at once and fills in later.
    var stories by remember { mutableStateOf<List<StoryGroup>>(emptyList()) }
    var notes by remember { mutableStateOf<List<NoteItem>>(emptyList()) }
    var active by remember { mutableStateOf<List<ActivePerson>>(emptyList()) }
    // True while the note dialog is open.
    var editingNote by remember { mutableStateOf(false) }
    // The discover filters; the chips and the city field write them, the search reads them all.
    val category = remember { mutableStateOf<String?>(null) }
    val desire = remember { mutableStateOf<String?>(null) }
    val age = remember { mutableStateOf<String?>(null) }
    val city = remember { mutableStateOf("") }
    val verifiedOnly = remember { mutableStateOf(false) }
    val verifiedCouples = remember { mutableStateOf(false) }
    val premium = remember { mutableStateOf(false) }
    // Results of the last discover search whose filters still matched when its answer returned.
    val items = remember { mutableStateOf<List<DiscoverItem>>(emptyList()) }
    LaunchedEffect(Unit) {
        // friends and suggestions share one try: if friends fails, suggestions are not asked for,
        // and the error shows as a toast.
        try {
            data.value = vm.api.friends()
            suggestions.value = vm.api.suggestions()
        } catch (e: ApiException) {
            vm.setToast(e.message)
        }
        // Each of these four calls falls back on its own failure (premium to false, the lists to
        // empty), so one failing call does not stop the next.
        premium.value = runCatching { vm.api.premiumStatus().premium }.getOrDefault(false)
        stories = runCatching { vm.api.stories() }.getOrDefault(emptyList())
        notes = runCatching { vm.api.notes() }.getOrDefault(emptyList())
        active = runCatching { vm.api.activeNow() }.getOrDefault(emptyList())
    }
    // A chip picked searches at once; the city waits for its button.
    LaunchedEffect(category.value, desire.value, age.value, verifiedOnly.value, verifiedCouples.value) {
        load(scope, vm, age, category, desire, city, verifiedOnly, verifiedCouples, items)
    }
    val resp = data.value
    // Recomputed on each recomposition from the four inputs.
    val people = topPeople(resp, stories, notes, active)
    LazyColumn(Modifier.fillMaxSize().background(Liber.bg)) {
        // String keys keep the fixed items apart from the sections below.
        item("top") {
            LazyRow(Modifier.fillMaxWidth().background(Liber.surface), contentPadding = PaddingValues(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                item("mine") {
                    with(PeopleTopRowMine(notes.firstOrNull { it.mine }?.text, { editingNote = true }, stories.firstOrNull { it.mine }, open, vm)) { Content() }
                }
                // Keyed by profile id.
                items(people.size, key = { people[it].id }) { PeopleTopRowItem(people, open, vm)(this, it) }
            }
            SectionGap()
        }
        if (resp == null) {
            item("loading") { Box(Modifier.fillMaxWidth().padding(24.dp), Alignment.Center) { CircularProgressIndicator(color = Liber.rose) } }
            // return@LazyColumn stops adding items while loading, so requests, suggestions and
            // discover all wait for the friends answer.
            return@LazyColumn
        }
        if (resp.incoming.isNotEmpty()) {
            item("requests") { Box(Modifier.background(Liber.surface).padding(horizontal = 16.dp, vertical = 10.dp)) { PeopleTabItemHeader(resp, open) } }
            // Only the first five incoming requests are listed here.
            val first = resp.incoming.take(5)
            // Each section prefixes its keys ("in", "ok", "out", "s", "d"), so the same id in two
            // sections cannot produce the duplicate keys that LazyColumn rejects.
            items(first.size, key = { "in" + first[it].id }) { PeopleTabIncomingItem(first, vm, open, scope, data, suggestions)(this, it) }
        }
        // Requests my partner made that wait for my approval.
        if (resp.awaitingYou.isNotEmpty()) {
            item("partner") { SectionTitle("Your partner's requests") }
            items(resp.awaitingYou.size, key = { "ok" + resp.awaitingYou[it].id }) {
                PeopleTabMessageRequestItem(resp.awaitingYou, vm, open, scope, data, suggestions)(this, it)
            }
        }
        // Sent requests, minus those already shown as my partner's requests.
        val waiting = waitingRequests(resp)
        if (waiting.isNotEmpty()) {
            item("sent") { SectionTitle("Sent requests") }
            items(waiting.size, key = { "out" + waiting[it].id }) { PeopleTabWaitingRequestItem(waiting, vm, open, scope, data, suggestions)(this, it) }
        }
        // Null and empty suggestions both hide the section.
        val sugg = suggestions.value.orEmpty()
        if (sugg.isNotEmpty()) {
            item("suggested") { SectionTitle("People you may know") }
            items(sugg.size, key = { "s" + sugg[it].id }) { PeopleTabSuggestionItem(sugg, vm, open, suggestions)(this, it) }
        }
        item("discover") { SectionTitle("Discover") }
        item("filters") { Box(Modifier.padding(horizontal = 12.dp)) { DiscoverFilterChipsRow(open, verifiedOnly, verifiedCouples, premium, age) } }
        item("categories") { Box(Modifier.padding(12.dp)) { DiscoverCategoryChipsRow(category) } }
        item("desires") { Box(Modifier.padding(horizontal = 12.dp)) { DiscoverDesireChipsRow(desire, vm) } }
        // The city row gets every filter and the result state, because its button runs the search
        // itself.
        item("city") { Box(Modifier.padding(12.dp)) { DiscoverItemContent(scope, age, vm, category, desire, city, verifiedOnly, verifiedCouples, items)(this@item) } }
        val found = items.value
        // Shown whenever found is empty, including before the first answer arrives.
        if (found.isEmpty()) item("nobody") { Empty("Nobody matches these filters yet.") }
        items(found.size, key = { "d" + found[it].id }) { DiscoverRow(vm, found[it], open) }
    }
    // The dialog is given my current note, if there is one.
    if (editingNote) NoteDialog(vm, notes.firstOrNull { it.mine }) {
        editingNote = false
        // After the dialog closes, notes are fetched again; a failure keeps the old ones.
        scope.launch { notes = runCatching { vm.api.notes() }.getOrDefault(notes) }
    }
}

/** The top row's people: friends and whoever is online, those with a story first, then those online. */
private fun topPeople(resp: FriendsResp?, stories: List<StoryGroup>, notes: List<NoteItem>, active: List<ActivePerson>): List<TopPerson> {
    // Friends' profiles, in the order of the response.
    val friends = resp?.friends.orEmpty().map { it.profile }
    // Ids of the people online now, used for the online flag.
    val online = active.map { it.id }.toSet()
    // Online people who are not friends join the row as MiniProfiles.
    val others = active.filter { a -> friends.none { it.id == a.id } }
        .map { MiniProfile(it.id, it.handle, it.kind, avatarUrl = it.avatarUrl, names = it.names, verifiedCouple = it.verifiedCouple) }
    // Each person gets their first story and note that are not mine, and a flag for whether they
    // are a friend. sortedWith is stable, so within ties friends stay ahead of others and keep
    // their order. Example: friend A (no story, offline), friend B (story) and online non-friend C
    // come out as B, C, A.
    return (friends + others).map { p ->
        TopPerson(p.id, p.handle, p.kind, p.names, p.verifiedCouple, p.avatarUrl, stories.firstOrNull { !it.mine && it.profile.id == p.id },
            p.id in online, notes.firstOrNull { !it.mine && it.profile.id == p.id }?.text, friends.any { it.id == p.id })
    }.sortedWith(compareByDescending<TopPerson> { it.story != null }.thenByDescending { it.online })
}

/** My sent requests that wait for the other side: my partner's, which wait for me, show apart (awaitingYou). */
internal fun waitingRequests(resp: FriendsResp) = resp.outgoing.filter { r -> resp.awaitingYou.none { it.id == r.id } }

/** What my sent request [r] waits for: my partner's approval, else the other side. */
internal fun waitingFor(r: FriendReq) = if (r.status == "AWAITING_PARTNER") "Waiting for your partner" else "Waiting for them"

/** One bubble of the top row: a note over the avatar with its story ring, the name under it. */
@Composable
fun TopItem(note: String?, noteMissing: Boolean, onNote: (() -> Unit)?, ring: Int, avatar: @Composable () -> Unit,
            createStory: (() -> Unit)?, online: Boolean, label: String, unseen: Boolean, onClick: () -> Unit) {
    // A fixed 76 dp width lines the bubbles up in the row.
    Column(Modifier.width(76.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The 30 dp minimum keeps avatars at one height whether or not a note shows.
        Box(Modifier.heightIn(min = 30.dp), contentAlignment = Alignment.BottomCenter) {
            // noteMissing greys the text; the note is clickable only when onNote is given.
            if (note != null) Text(note,
                Modifier.widthIn(max = 76.dp).clip(RoundedCornerShape(12.dp)).background(Liber.surface)
                    .border(1.dp, Liber.line, RoundedCornerShape(12.dp))
                    .then(if (onNote != null) Modifier.clickable(onClick = onNote) else Modifier).padding(horizontal = 6.dp, vertical = 3.dp),
                color = if (noteMissing) Liber.muted else Liber.text, style = MaterialTheme.typography.bodySmall, maxLines = 2)
        }
        // The avatar, the online dot and the + share one clickable box; the + has its own click
        // handler.
        Box(Modifier.clickable(onClick = onClick)) {
            // 1: a story with something unseen, 2: a story all seen.
            Box(Modifier.border(2.dp, when (ring) { 1 -> Liber.rose; 2 -> Liber.line; else -> Color.Transparent }, CircleShape).padding(3.dp)) { avatar() }
            // The dot and the + both sit at the bottom end; when both show, the + is drawn on top.
            if (online) Box(Modifier.align(Alignment.BottomEnd).size(14.dp).clip(CircleShape).background(Liber.online).border(2.dp, Liber.surface, CircleShape))
            if (createStory != null) Text("+", Modifier.align(Alignment.BottomEnd).size(22.dp).clip(CircleShape).background(Liber.rose)
                .clickable(onClick = createStory), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center)
        }
        // Bold when there is something unseen; a long label ends in an ellipsis.
        Text(label, color = Liber.text, style = MaterialTheme.typography.bodySmall, fontWeight = if (unseen) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Answers a friend request with [action] (accept, decline, reject, approve-send), then reloads
 * the requests, the suggestions when the screen shows them, and the badge.
 */
internal fun act(vm: AppViewModel, scope: CoroutineScope, data: MutableState<FriendsResp?>, suggestions: MutableState<List<Suggestion>?>?, action: String, id: String) {
    // onOk refreshes the badges, then reloads friends and, when given, suggestions in one new
    // coroutine; each keeps its old value if its reload fails.
    vm.run(onOk = {
        vm.refreshBadges()
        scope.launch {
            runCatching { vm.api.friends() }.onSuccess { data.value = it }
            // Null suggestions skip this reload, for callers that show no suggestions.
            if (suggestions != null) runCatching { vm.api.suggestions() }.onSuccess { suggestions.value = it }
        }
    }) { vm.api.requestAction(id, action) }
}

/** A request someone sent me: their profile, Accept and Decline; [act] takes the verb and the request's id. */
@Composable
fun IncomingCard(vm: AppViewModel, req: FriendReq, open: (Route) -> Unit, act: (String, String) -> Unit) {
    RequestCard(vm, req.fromProfile, req.message, if (req.youApproved) "Waiting for your partner" else "Wants to be friends",
        OpenProfileOfIncomingRequest(open, req)) {
        if (!req.youApproved) {
            // "accept" and "decline" are the verbs act sends as the action.
            PrimaryButton("Accept", Modifier.weight(1f)) { act("accept", req.id) }
            GhostButton("Decline", Modifier.weight(1f), Liber.muted) { act("decline", req.id) }
        }
    }
}

/** A request card: the other profile (a tap opens it), the request's message, a note, then [body]'s buttons. */
@Composable
fun RequestCard(vm: AppViewModel, profile: MiniProfile, message: String?, note: String, actions: () -> Unit, body: @Composable RowScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().background(Liber.surface).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only the profile row opens the profile; the buttons below have their own handlers.
        Row(Modifier.fillMaxWidth().clickable(onClick = actions), verticalAlignment = Alignment.CenterVertically) {
            Avatar(profile.handle, profile.kind, 56, img(vm, profile.avatarUrl))
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(shown(profile.handle, profile.names, profile.verifiedCouple), color = Liber.text, fontWeight = FontWeight.SemiBold)
                Text(note, color = Liber.muted, style = MaterialTheme.typography.bodySmall)
                // A blank or missing message is not shown; any other message is shown in quotes.
                if (!message.isNullOrBlank()) Text("“$message”", color = Liber.text, style = MaterialTheme.typography.bodyMedium)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), content = body)
    }
}

/** A suggested person as a row: add them or remove them, and either way the row goes ([onGone]). */
@Composable
fun SuggestionRow(vm: AppViewModel, s: Suggestion, open: (Route) -> Unit, onGone: () -> Unit) {
    // Unknown categories, a missing city and zero mutual friends are dropped; a suggestion with
    // only a city and 3 mutual friends reads as the city followed by " · 3 mutual".
    val sub = listOfNotNull(Labels.categories[s.category], s.city, if (s.mutualFriends > 0) "${s.mutualFriends} mutual" else null)
    // The suggestion becomes a MiniProfile for RequestCard, and no message is shown.
    RequestCard(vm, MiniProfile(s.id, s.handle, s.kind, avatarUrl = s.avatarUrl, names = s.names, verifiedCouple = s.verifiedCouple),
        null, sub.joinToString(" · "), { open(Route.Profile(s.handle)) }) {
        PrimaryButton("Add friend", Modifier.weight(1f)) {
            // The row goes away only after the request succeeds.
            vm.run(onOk = { vm.setToast("Request sent"); onGone() }) { sendSuggestionRequest(vm, s) }
        }
        // Remove hides the row once dismissSuggestion succeeds.
        GhostButton("Remove", Modifier.weight(1f), Liber.muted) { vm.run(onOk = onGone) { dismissSuggestion(vm, s) } }
    }
}

/**
 * Searches the discover list with every filter: the age range "18-25" goes out as 18 and 25
 * ("45-99" as 45 and 99).
 */
internal fun load(scope: CoroutineScope, vm: AppViewModel, age: MutableState<String?>, category: MutableState<String?>,
                  desire: MutableState<String?>, city: MutableState<String>, verifiedOnly: MutableState<Boolean>,
                  verifiedCouples: MutableState<Boolean>, items: MutableState<List<DiscoverItem>>) {
    // Reads the current filter values on each call, so they can be compared before and after the
    // request.
    val filters = { listOf(age.value, category.value, desire.value, city.value, verifiedOnly.value, verifiedCouples.value) }
    scope.launch {
        // A snapshot of the filters this search is for.
        val asked = filters()
        // Null when there is no age filter; otherwise both ends are parsed as numbers.
        val range = age.value?.split("-")?.map { it.toInt() }
        try {
            // Example: a category is picked and then another one quickly; if the first answer
            // arrives last, the filters no longer match it and it is dropped. The city counts too,
            // so typing in it discards an answer that is still on its way.
            val found = vm.api.discover(category.value, desire.value, city.value, range?.get(0), range?.get(1),
                verifiedOnly.value, verifiedCouples.value).items
            // An answer that comes after the filters changed belongs to an older search.
            if (filters() == asked) items.value = found
        } catch (e: ApiException) {
            // On an error the previous results stay.
            vm.setToast(e.message)
        }
    }
}

@Composable
internal fun peopleButtonText() = Text("Search", color = Liber.rose, fontWeight = FontWeight.Bold)

/** A discovered person: match score, who they are and the desires we share; a tap opens the profile. */
@Composable
private fun DiscoverRow(vm: AppViewModel, item: DiscoverItem, open: (Route) -> Unit) {
    // The whole row opens the profile through OpenProfileAction.
    Row(Modifier.fillMaxWidth().background(Liber.surface).clickable(onClick = OpenProfileAction(open, item)).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Avatar(item.handle, item.kind, 56, img(vm, item.avatarUrl))
        Column(Modifier.weight(1f).padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A ✅ follows the name when the person is verified.
            Text(shown(item.handle, item.names, item.verifiedCouple) + if (item.verified) " ✅" else "", color = Liber.text, fontWeight = FontWeight.SemiBold)
            // Category label, city and match score, each left out when missing or when the score
            // is 0.
            Text(listOfNotNull(Labels.categories[item.category], item.city, if (item.score > 0) "${item.score}% match" else null).joinToString(" · "),
                color = Liber.muted, style = MaterialTheme.typography.bodySmall)
            // Shared desires show as chips only when there are any.
            if (item.common.isNotEmpty()) ChipRow { DiscoverChips(item, vm)() }
        }
    }
}

@Composable
fun FriendsScreen(vm: AppViewModel, open: (Route) -> Unit, back: () -> Unit) {
    val scope = rememberCoroutineScope()
    val data = remember { mutableStateOf<FriendsResp?>(null) }
    val showSent = remember { mutableStateOf(false) }
    // Loads once on entry; a failure shows as a toast.
    LaunchedEffect(Unit) {
        try { data.value = vm.api.friends() } catch (e: ApiException) { vm.setToast(e.message) }
    }
    Column(Modifier.fillMaxSize().background(Liber.bg)) {
        TopBar("Friends", back)
        // Until the answer arrives, or after a failure, only the top bar shows. outgoing is
        // narrowed to the requests not already listed as my partner's.
        val resp = data.value?.let { it.copy(outgoing = waitingRequests(it)) } ?: return@Column
        LazyColumn(Modifier.fillMaxSize().background(Liber.surface), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (resp.incoming.isNotEmpty()) {
                item("requests") { with(IncomingHeader(resp)) { content() } }
                items(resp.incoming.size, key = { "in" + resp.incoming[it].id }) { FriendsIncomingItemContent(resp.incoming, vm, open, scope, data)(this, it) }
            }
            // My partner's requests show without a header, right after the incoming ones.
            items(resp.awaitingYou.size, key = { "ok" + resp.awaitingYou[it].id }) { FriendsItemRequestCard(resp.awaitingYou, vm, open, scope, data)(this, it) }
            item("count") { with(FriendCountLabel(resp)) { content() } }
            // Friends are keyed by the request that made them.
            items(resp.friends.size, key = { resp.friends[it].requestId }, itemContent = friendItemContent(resp.friends, open, vm, data))
            // The search prompt shows only when there are no friends.
            if (resp.friends.isEmpty()) item("find") { with(SearchPrompt(resp, open)) { content() } }
            // The toggle shows only when a sent request is waiting; the list below follows
            // showSent.
            if (resp.outgoing.isNotEmpty()) item("sent") { SentRequestsToggle(resp, showSent) }
            if (showSent.value) items(resp.outgoing.size, key = { "out" + resp.outgoing[it].id }) {
                val req = resp.outgoing[it]
                RequestCard(vm, req.toProfile, req.message, waitingFor(req), OpenProfileOfSentRequest(open, req)) {
                    // null is passed for the suggestions, since this screen lists none.
                    CancelRequestRowContent(vm, scope, req, data, null)(this)
                }
            }
        }
    }
}

@Composable
fun SearchScreen(vm: AppViewModel, open: (Route) -> Unit, back: () -> Unit) {
    val query = remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<SearchItem>?>(null) }
    var suggested by remember { mutableStateOf<List<Suggestion>>(emptyList()) }
    // Suggestions load once; a failure leaves the list empty.
    LaunchedEffect(Unit) { suggested = runCatching { vm.api.suggestions() }.getOrDefault(emptyList()) }
    // Searches once typing pauses; an empty query shows suggestions instead.
    LaunchedEffect(query.value) {
        // Trimmed, so a query of only spaces counts as empty.
        val q = query.value.trim()
        // null results bring the suggestions back.
        if (q.isEmpty()) { results = null; return@LaunchedEffect }
        // Each keystroke restarts the effect and cancels this wait, so only a 300 ms pause sends
        // the search.
        delay(300)
        // A failed search shows a toast and falls back to the suggestions.
        results = try { vm.api.search(q) } catch (e: ApiException) { vm.setToast(e.message); null }
    }
    Column(Modifier.fillMaxSize().background(Liber.bg)) {
        TopBar("Search", back)
        Box(Modifier.background(Liber.surface).padding(12.dp)) { Field(query.value, { query.value = it }, "Search people") }
        LazyColumn(Modifier.fillMaxSize()) {
            val found = results
            // null shows the suggestions, an empty list shows the nobody-found item, and anything
            // else shows the results.
            when {
                found == null -> {
                    if (suggested.isNotEmpty()) item("title") { SectionTitle("People you may know") }
                    items(suggested.size, key = { suggested[it].id }) { SuggestionItem(it, suggested, vm, open) }
                }
                found.isEmpty() -> item("nobody") { NobodyFound(query) }
                else -> items(found.size, key = { found[it].id }) { SearchResultItem(it, found, vm, open) }
            }
        }
    }
}

@Composable
fun ProfileFriendsScreen(vm: AppViewModel, profileId: String, handle: String, open: (Route) -> Unit, back: () -> Unit) {
    // Null until loaded, and then only the top bar shows.
    var list by remember { mutableStateOf<List<MiniProfile>?>(null) }
    LaunchedEffect(profileId) {
        // A failure becomes an empty list, so the empty message shows.
        list = try { vm.api.profileFriends(profileId) } catch (e: ApiException) { vm.setToast(e.message); emptyList() }
    }
    Column(Modifier.fillMaxSize().background(Liber.surface)) {
        TopBar("Friends of ${at(handle)}", back)
        val friends = list ?: return@Column
        // The empty message and the grid are both composed; the grid then has no items.
        if (friends.isEmpty()) Empty("No friends to show.")
        // Three fixed columns.
        LazyVerticalGrid(GridCells.Fixed(3), contentPadding = PaddingValues(8.dp)) {
            items(friends.size, key = { friends[it].id }) { ProfileFriendsGridItem(friends, vm, open)(this, it) }
        }
    }
}

/** A friend in a grid: the picture and the name; a tap opens them. */
@Composable
fun FriendTile(vm: AppViewModel, p: MiniProfile, modifier: Modifier, onClick: () -> Unit) {
    // The clip comes before clickable, so the ripple keeps the rounded corners.
    Column(modifier.clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick).padding(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Avatar(p.handle, p.kind, 72, img(vm, p.avatarUrl))
        // The name stays on one line and ends in an ellipsis when it is too long.
        Text(shown(p.handle, p.names, p.verifiedCouple), color = Liber.text, style = MaterialTheme.typography.bodySmall,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
