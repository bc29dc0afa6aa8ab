/*
 * The Home tab: the composer row, stories, friends' notes, who is active now, then the posts of
 * me and my friends with suggested people between them. Its state lives in vm.cache.homeFeed, so
 * the list and its scroll position survive leaving the tab; showing the tab again looks for new
 * posts and offers them in a chip instead of moving the list under the reader.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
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
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ActivePerson
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.FriendEntry
import com.valsarel.app.data.Labels
import com.valsarel.app.data.MiniProfile
import com.valsarel.app.data.NoteItem
import com.valsarel.app.data.PostItem
import com.valsarel.app.data.StoryGroup
import com.valsarel.app.data.Suggestion
import com.valsarel.app.ui.theme.Liber
import kotlinx.coroutines.launch

/**
 * The first feed page is fetched on every visit. The first visit fills the cache from it, and
 * later visits refresh the posts already shown and hold new ones back. Stories, my profile, notes,
 * friends and active people are then loaded one after another, each falling back on failure.
 */
@Composable
fun HomeFeed(vm: AppViewModel, open: (Route) -> Unit) {
    // Posts, cursor, stories, suggestions, notes and scroll state live in the cache. active and
    // friends are remembered only per composition, so they start empty and are fetched again on
    // each visit.
    val cache = vm.cache.homeFeed
    val scope = rememberCoroutineScope()
    val active = remember { mutableStateOf<List<ActivePerson>>(emptyList()) }
    val friends = remember { mutableStateOf<List<FriendEntry>>(emptyList()) }
    val notes = cache.notes
    // A post here opens the report dialog; the dialog clears it when closed.
    val reportFor = remember { mutableStateOf<PostItem?>(null) }
    LaunchedEffect(Unit) {
        try {
            // A null cursor asks for the first page.
            val first = vm.api.feed(null)
            if (!cache.loaded) {
                cache.posts.addAll(first.items)
                cache.cursor = first.nextCursor
                // A failed suggestions call becomes an empty list and does not stop the feed. The
                // people are split by sameCity into the two carousels.
                val people = runCatching { vm.api.suggestions() }.getOrDefault(emptyList())
                cache.suggestions = people.filter { !it.sameCity }
                cache.nearby = people.filter { it.sameCity }
                // The nearby carousel's city is taken from the first nearby person, and is null
                // when there is none.
                cache.nearbyCity = cache.nearby.firstOrNull()?.city
                // Set last, so the empty-feed items cannot show before the first page and
                // suggestions are in.
                cache.loaded = true
            } else {
                // Back on the tab: the posts shown get their new counts, new posts wait behind the chip.
                for (fresh in first.items) cache.posts.indexOfFirst { it.id == fresh.id }.takeIf { it >= 0 }?.let { cache.posts[it] = fresh }
                val shown = cache.posts.map { it.id }.toSet()
                // waiting is replaced on each visit, not merged, so posts that were waiting but
                // are no longer on the first page drop out.
                cache.waiting = first.items.filter { it.id !in shown }
            }
        } catch (e: ApiException) {
            // Only the first page is inside the try; the loads below still run after this toast.
            vm.setToast(e.message)
        }
        // Failed stories keep the previous ones, while failed notes, friends or active people
        // become empty lists.
        cache.stories = runCatching { vm.api.stories() }.getOrDefault(cache.stories)
        // My profile is fetched only while the cache has none, so it is loaded at most once
        // successfully.
        if (vm.cache.myProfile == null) vm.cache.myProfile = runCatching { vm.api.myProfile().profile }.getOrNull()
        notes.value = runCatching { vm.api.notes() }.getOrDefault(emptyList())
        friends.value = runCatching { vm.api.friends().friends }.getOrDefault(emptyList())
        active.value = runCatching { vm.api.activeNow() }.getOrDefault(emptyList())
    }
    Box(Modifier.fillMaxSize().background(Liber.bg)) {
        // A null cursor becomes "", which tells feedListContent to add no "more" item.
        val cursor = cache.cursor ?: ""
        // Using the cached list state keeps the scroll position across visits to the tab.
        LazyColumn(Modifier.fillMaxSize(), state = cache.list) {
            FeedListContent(cache.posts, active.value, cache, cursor, vm, open, friends.value, reportFor, notes).invoke(this)
        }
        if (cache.waiting.isNotEmpty()) {
            // With 1 waiting post the chip reads "↑ 1 new post"; with 3 it reads "↑ 3 new posts".
            Text("↑ ${cache.waiting.size} new post" + (if (cache.waiting.size > 1) "s" else ""),
                Modifier.align(Alignment.TopCenter).padding(top = 12.dp).clip(RoundedCornerShape(50)).background(Liber.rose)
                    .clickable {
                        // Waiting posts go in at the top in the order the server gave them, then
                        // the chip disappears and the list scrolls up to show them.
                        cache.posts.addAll(0, cache.waiting)
                        cache.waiting = emptyList()
                        scope.launch { homeFeedScrollToTop(cache) }
                    }.padding(horizontal = 16.dp, vertical = 8.dp),
                color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
    // ReportDialog is given the post's author id, which may be null, and the post id.
    reportFor.value?.let { p ->
        ReportDialog(vm, "Report this post", p.profile?.id, p.id) { reportFor.value = null }
    }
}

/** The feed list: the rows above the posts, the posts with the two carousels between them, and the next page at the end. */
internal fun feedListContent(
    posts: SnapshotStateList<PostItem>, active: List<ActivePerson>, cache: HomeFeedCache, cursor: String, vm: AppViewModel,
    open: (Route) -> Unit, friends: List<FriendEntry>, reportFor: MutableState<PostItem?>, notes: MutableState<List<NoteItem>>, list: LazyListScope,
) {
    // Header rows use fixed string keys, while posts use their ids as keys.
    list.item("composer") { with(FeedComposerItem(vm, open)) { Content() } }
    list.item("stories") { with(StoriesItem(vm, cache.stories, open)) { Content() } }
    list.item("live") { with(LiveNowItem(vm, open)) { Content() } }
    list.item("notes") {
        FeedNotes(vm, notes, friends, active.map { it.id }.toSet()) { open(Route.Profile(it.handle)) }
    }
    // The active row exists only when someone is active. Each person is keyed by id, and the same
    // ids mark friends as online in the notes row.
    if (active.isNotEmpty()) list.item("active") {
        Column(Modifier.fillMaxWidth().background(Liber.surface)) {
            SectionTitle("Active now")
            LazyRow(contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(active.size, key = { active[it].id }) { ActiveNowItem(active, vm, open).Content(it) }
            }
        }
        SectionGap()
    }
    // The empty state waits for cache.loaded, so an empty list during the first load or after a
    // failed load shows no "nothing here" message.
    if (posts.isEmpty() && cache.loaded) {
        list.item("empty") { with(EmptyFeedItem(open)) { Content() } }
        list.item("suggestions") { with(HomeFeedSuggestions(vm, cache.suggestions, open, cache)) { Content() } }
        list.item("nearby") { with(HomeFeedNearby(vm, cache, open)) { Content() } }
    }
    // The carousels go after the third and the seventh post, or after the last of fewer.
    val suggestionsAt = minOf(2, posts.lastIndex)
    val nearbyAt = minOf(6, posts.lastIndex)
    // Each carousel key is added at most once, because i equals each position exactly once.
    posts.forEachIndexed { i, p ->
        list.item(p.id) { with(PostCardItem(vm, p, open, posts, reportFor)) { Content() } }
        if (i == suggestionsAt) list.item("suggestions") { with(HomeFeedSuggestionsWithGap(vm, cache.suggestions, open, cache)) { Content() } }
        if (i == nearbyAt) list.item("nearby") { with(HomeFeedNearbyWithGap(vm, cache, open)) { Content() } }
    }
    // Reaching the end asks for the page after the cursor.
    if (cursor.isNotEmpty()) list.item("more") {
        // A lazy list composes the "more" item only as it scrolls into view, so the next page
        // loads when the reader reaches the end. Keying on the cursor starts a new load when the
        // cursor changes while the item is still shown.
        LaunchedEffect(cursor) {
            try {
                val page = vm.api.feed(cursor)
                val have = posts.map { it.id }.toSet()
                // Posts already in the list are skipped, which covers overlap with pages moved in
                // through the new-posts chip.
                posts.addAll(page.items.filter { it.id !in have })
                // A null next cursor ends paging, because the "more" item is then left out.
                cache.cursor = page.nextCursor
            } catch (e: ApiException) {
                vm.setToast(e.message)
            }
        }
        // The spinner shows for as long as the "more" item is on screen.
        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(Modifier.size(24.dp), color = Liber.rose, strokeWidth = 2.dp)
        }
    }
}

/** My note and my friends' notes; tapping mine opens the note dialog, a friend's goes to [onFriend]. */
@Composable
internal fun FeedNotes(vm: AppViewModel, notes: MutableState<List<NoteItem>>, friends: List<FriendEntry>, online: Set<String>, onFriend: (MiniProfile) -> Unit) {
    // Notes are read through the shared state, so a reload here also updates the copy in the
    // cache.
    val scope = rememberCoroutineScope()
    var editing by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().background(Liber.surface)) {
        NotesRow(vm, notes.value, friends, online, onMine = { editing = true }, onFriend = onFriend)
    }
    SectionGap()
    if (editing) NoteDialog(vm, notes.value.firstOrNull { it.mine }) {
        editing = false
        scope.launch { reloadNotes(vm, notes) }
    }
}

/** Loads [notes] again once a note dialog is done; they stay as they were if the backend does not answer. */
internal suspend fun reloadNotes(vm: AppViewModel, notes: MutableState<List<NoteItem>>) {
    // On any failure the current notes are kept, unlike the first load, which falls back to an
    // empty list.
    notes.value = runCatching { vm.api.notes() }.getOrDefault(notes.value)
}

/** The "What's on your mind?" row at the top of the feed. */
@Composable
fun Composer(vm: AppViewModel, open: (Route) -> Unit) {
    // Until my profile loads, the avatar gets an empty handle, the kind "SINGLE" and whatever img
    // returns for a null URL.
    val me = vm.cache.myProfile
    Row(Modifier.fillMaxWidth().background(Liber.surface).clickable { open(Route.CreatePost) }.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Avatar(me?.handle ?: "", me?.kind ?: "SINGLE", 40, img(vm, me?.avatarUrl))
        Text("What's on your mind?", Modifier.padding(start = 10.dp).weight(1f).clip(RoundedCornerShape(20.dp))
            .border(1.dp, Liber.line, RoundedCornerShape(20.dp)).padding(horizontal = 14.dp, vertical = 10.dp), color = Liber.text)
    }
    SectionGap()
}

/** The stories row: a tile to add mine, then one tile per profile with stories. */
@Composable
fun StoriesRow(vm: AppViewModel, stories: List<StoryGroup>, open: (Route) -> Unit) {
    // The whole row, including the "create" tile, is always shown, even with no stories.
    val me = vm.cache.myProfile
    LazyRow(Modifier.fillMaxWidth().background(Liber.surface), contentPadding = PaddingValues(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        item("create") {
            StoryTile("Create story", img(vm, me?.avatarUrl), { open(Route.CreateStory) }) {
                Box(Modifier.size(34.dp).clip(CircleShape).background(Liber.rose), contentAlignment = Alignment.Center) {
                    Text("+", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        // Tiles are keyed by the profile id, and tapping one opens that profile's stories.
        items(stories.size, key = { stories[it].profile.id }) { StoriesRowItem(stories, vm) { g -> open(Route.Stories(g.profile.id)) }(this, it) }
    }
    SectionGap()
}

/** One tile of the stories row: the picture, the avatar in its corner and the name below. */
@Composable
fun StoryTile(name: String, img: Any?, onClick: () -> Unit, avatar: @Composable () -> Unit) {
    // Tiles have a fixed size of 100 by 168dp. The picture is drawn only when [img] is not null.
    // The name sits on a 35% black band along the bottom, cut to two lines.
    Box(Modifier.width(100.dp).height(168.dp).clip(RoundedCornerShape(12.dp)).background(Liber.surfaceHigh).clickable(onClick = onClick)) {
        if (img != null) NetImage(img, name, Modifier.fillMaxSize())
        Box(Modifier.padding(8.dp)) { avatar() }
        Text(name, Modifier.align(Alignment.BottomStart).fillMaxWidth().background(Color.Black.copy(alpha = 0.35f)).padding(8.dp),
            color = Color.White, style = MaterialTheme.typography.labelMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/** Suggested people as a sideways row of cards, under [overrideLabel] when one is given; nothing when empty. */
@Composable
fun SuggestionsCarousel(vm: AppViewModel, list: List<Suggestion>, open: (Route) -> Unit, overrideLabel: String? = null, onRemoveSuggestion: (String) -> Unit) {
    // An empty list draws nothing at all, not even the section title.
    if (list.isEmpty()) return
    Column(Modifier.fillMaxWidth().background(Liber.surface).padding(bottom = 12.dp)) {
        SectionTitle(overrideLabel ?: "People you may know")
        LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            items(list.size, key = { list[it].id }) {
                SuggestionsCarouselItem(list, vm, { s -> open(Route.Profile(s.handle)) }) { s -> onRemoveSuggestion(s.id) }(this, it)
            }
        }
    }
}

/** One suggested person: add them as a friend or remove the card; either way the card goes. */
@Composable
fun SuggestionCard(vm: AppViewModel, s: Suggestion, open: (Suggestion) -> Unit, onGone: (Suggestion) -> Unit) {
    // Tapping anywhere on the card except its buttons opens the person.
    Column(Modifier.width(160.dp).clip(RoundedCornerShape(12.dp)).border(1.dp, Liber.line, RoundedCornerShape(12.dp))
        .clickable { open(s) }.padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Avatar(s.handle, s.kind, 72, img(vm, s.avatarUrl))
        Text(shown(s.handle, s.names, s.verifiedCouple), color = Liber.text, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(listOfNotNull(Labels.categories[s.category], s.city).joinToString(" · "), color = Liber.muted,
            style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Zero mutual friends hides the line; 1 reads "1 mutual friend" and 2 reads "2 mutual
        // friends".
        if (s.mutualFriends > 0) Text("${s.mutualFriends} mutual friend" + (if (s.mutualFriends > 1) "s" else ""),
            color = Liber.muted, style = MaterialTheme.typography.bodySmall)
        PrimaryButton("Add friend", Modifier.fillMaxWidth()) {
            // onGone is passed as vm.run's onOk callback, after the toast, instead of being called
            // straight away.
            vm.run(onOk = { vm.setToast("Request sent"); onGone(s) }) { sendSuggestionRequest(vm, s) }
        }
        GhostButton("Remove", Modifier.fillMaxWidth(), Liber.muted) {
            // Removal also goes through onOk, without a toast.
            vm.run(onOk = { onGone(s) }) { dismissSuggestion(vm, s) }
        }
    }
}

/** A person in a list: tap opens the profile; "Add" sends a friend request to someone who isn't a friend yet. */
@Composable
fun PersonRow(vm: AppViewModel, handle: String, kind: String, avatarUrl: String?, verified: Boolean, sub: String, friend: Boolean, open: (Route) -> Unit, id: String) {
    // asked is tied to [id], so a row reused for another person starts again at "Add". It lives
    // only while the row is composed.
    var asked by remember(id) { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().background(Liber.surface).clickable { open(Route.Profile(handle)) }.padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Avatar(handle, kind, 44, img(vm, avatarUrl))
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            // Verified people get a check mark after the handle.
            Text(handle + if (verified) " ✔" else "", color = Liber.text, fontWeight = FontWeight.SemiBold, maxLines = 1)
            if (sub.isNotEmpty()) Text(sub, color = Liber.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
        }
        // Friends get no button. Once asked, the button reads "Sent" and tapping it again sends
        // nothing.
        if (!friend) GhostButton(if (asked) "Sent" else "Add") {
            if (!asked) vm.run(onOk = { asked = true }) { sendPersonRequest(vm, id) }
        }
    }
}
