/*
 * Builds the events screens: a list that first shows explore sections and switches to paged search
 * results, the event card used in both, and the organizer's dashboard with guests' ratings.
 * EventsScreen keeps every search field and every result in remembered state holders. It hands the
 * same holders to the list builder and to search, and search writes its results back into them, so
 * the list redraws from their current values. EventOrganizerScreen loads its dashboard and reviews
 * once, and shows nothing below its top bar until the dashboard arrives.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Handshake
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.EventCard
import com.valsarel.app.data.EventExplore
import com.valsarel.app.data.EventPermissions
import com.valsarel.app.data.HostReview
import com.valsarel.app.data.HostReviews
import com.valsarel.app.data.OrganizerDashboard
import com.valsarel.app.ui.theme.Liber
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The sections of the events list (eventList's section) and their tab labels. */
val TABS = listOf("all" to "All", "joined" to "Joined", "saved" to "Saved", "invited" to "Invited")

/** An event's time in the phone's zone, e.g. "Sat 19 Dec, 20:30". */
fun eventTime(iso: String?): String = iso?.let { runCatching { Instant.parse(it) }.getOrNull() }
    ?.let { DateTimeFormatter.ofPattern("EEE d MMM, HH:mm", Locale.ENGLISH).format(it.atZone(ZoneId.systemDefault())) }.orEmpty()

/** A small coloured label over or under an event. */
@Composable
fun StatusChip(text: String, color: Color) = Text(
    text, color = Color.White, style = MaterialTheme.typography.labelMedium,
    modifier = Modifier.padding(8.dp).clip(RoundedCornerShape(50)).background(color).padding(horizontal = 10.dp, vertical = 4.dp),
)

/** An event's card: its cover (left out when [compact]), title, time and place, who it is for and where I stand. */
@Composable
fun EventCardView(vm: AppViewModel, card: EventCard, compact: Boolean = false, onClick: () -> Unit) {
    // The whole card is one click target; clipping before the background rounds both the surface
    // colour and the ripple.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Liber.surface).clickable(onClick = onClick)) {
        // The cover is drawn only when the card is not compact and has a URL. An aspect ratio of
        // 2.4 makes it 2.4 times as wide as it is tall, so a 360dp wide card gets a cover 150dp
        // high.
        if (!compact && card.coverUrl != null) NetImage(img(vm, card.coverUrl, 640), null, Modifier.fillMaxWidth().aspectRatio(2.4f).background(Liber.surfaceHigh))
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(card.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, maxLines = 2)
            // An online event shows "Online" where the city would be, so the city is not read for
            // those.
            Text("${eventTime(card.startsAt)} · ${if (card.online) "Online" else card.city}", color = Liber.muted)
            // listOfNotNull drops a missing category and a missing slot count, while the "For …"
            // part is always there. With no category and slotsLeft 3, the line reads "For X · 3
            // places left".
            Text(listOfNotNull(card.categoryLabel, "For ${card.who}", card.slotsLeft?.let { "$it places left" }).joinToString(" · "), color = Liber.muted, style = MaterialTheme.typography.bodySmall)
            Row {
                // A status other than ACTIVE takes the warning chip, and "Past" appears only for
                // ACTIVE events whose phase is PAST, so a cancelled past event shows its status
                // and not "Past".
                if (card.status != "ACTIVE") StatusChip(statusText(card.status, null), Liber.warn)
                else if (card.phase == "PAST") StatusChip("Past", Liber.muted)
                card.myStatus?.let { StatusChip(statusText(it, null), Liber.ok) }
                if (card.saved) StatusChip("Saved", Liber.rose)
                // A null or zero count of pending requests shows no chip; 2 shows "2 to answer".
                card.pendingRequests?.takeIf { it > 0 }?.let { StatusChip("$it to answer", Liber.rose) }
            }
        }
    }
}

/** Runs the events search; [fresh] starts again at page 1, otherwise the page that [page] holds is added to the list. */
internal fun search(
    scope: CoroutineScope, vm: AppViewModel, page: MutableState<Int>, tab: MutableState<String>, query: MutableState<String>,
    city: MutableState<String>, category: MutableState<String?>, who: MutableState<String?>, past: MutableState<Boolean>,
    list: MutableState<List<EventCard>>, hasMore: MutableState<Boolean>, fresh: Boolean,
) {
    // A fresh search resets to page 1 and replaces the list. Otherwise the caller must already
    // have put the wanted page into [page], and that page's items are appended to what is shown.
    if (fresh) page.value = 1
    scope.launch {
        try {
            // Every filter is read from its state holder when the coroutine runs, not when search
            // was called.
            val r = vm.api.eventList(tab.value, query.value, city.value, category.value, null, who.value, past.value, page.value)
            // An appended page is not checked against ids already in the list.
            list.value = if (fresh) r.items else list.value + r.items
            // hasMore decides whether listContent offers the load-more item.
            hasMore.value = r.hasMore
        } catch (e: ApiException) {
            // A failed request only shows a toast; list, hasMore and page keep their previous
            // values.
            vm.setToast(e.message)
        }
    }
}

/**
 * The events list screen. It owns all of the list's state, loads explore sections and permissions
 * once, and runs a fresh search whenever the tab changes to one other than "all".
 */
@Composable
fun EventsScreen(vm: AppViewModel, open: (Route) -> Unit, back: () -> Unit) {
    val scope = rememberCoroutineScope()
    val query = remember { mutableStateOf("") }
    val showFilters = remember { mutableStateOf(false) }
    val city = remember { mutableStateOf("") }
    val category = remember { mutableStateOf<String?>(null) }
    // Stays null until eventPermissions answers. It is passed to the filters item.
    val perms = remember { mutableStateOf<EventPermissions?>(null) }
    val who = remember { mutableStateOf<String?>(null) }
    val past = remember { mutableStateOf(false) }
    val tab = remember { mutableStateOf("all") }
    // True while search results are shown instead of the explore sections.
    val filtering = remember { mutableStateOf(false) }
    val page = remember { mutableStateOf(1) }
    val list = remember { mutableStateOf(emptyList<EventCard>()) }
    val hasMore = remember { mutableStateOf(false) }
    val explore = remember { mutableStateOf<EventExplore?>(null) }
    // Runs once per entry to the screen. Permissions are requested only after explore succeeds, so
    // a failed explore call leaves perms null as well.
    LaunchedEffect(Unit) {
        try {
            explore.value = vm.api.eventExplore()
            perms.value = vm.api.eventPermissions()
        } catch (e: ApiException) {
            vm.setToast(e.message)
        }
    }
    // "All" shows the explore sections until a search; the other tabs list their events at once.
    LaunchedEffect(tab.value) {
        // Going back to "all" clears filtering, which brings the explore sections back while the
        // old results stay in list.
        filtering.value = tab.value != "all"
        // Passing true resets page to 1 and replaces the list with the new tab's first page.
        if (filtering.value) search(scope, vm, page, tab, query, city, category, who, past, list, hasMore, true)
    }
    Column(Modifier.fillMaxSize().background(Liber.bg)) {
        TopBar("Events", back) {
            // These three actions are open to everyone; unlike the organizer screen, the create
            // button here is not gated on a permission.
            IconButton({ open(Route.MeetInvites) }) { Icon(Icons.Filled.Handshake, "Meet invites", tint = Liber.muted) }
            IconButton({ open(Route.EventOrganizer) }) { Icon(Icons.Filled.Dashboard, "My events", tint = Liber.muted) }
            IconButton({ open(Route.CreateEvent) }) { Icon(Icons.Filled.Add, "Create event", tint = Liber.rose) }
        }
        // The item builder gets the same state holders as search. A tapped result id comes back
        // here and opens that event's page.
        LazyColumn(
            Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp),
            content = ListContentBuilder(query, showFilters, city, category, perms, who, past, tab, scope, vm, filtering, page, list, hasMore, explore) { id ->
                open(Route.EventPage(id))
            },
        )
    }
}

/** The events list: search and filters, the tabs, then the results of a search or the explore sections; [onResult] opens an event by id. */
internal fun listContent(
    query: MutableState<String>, showFilters: MutableState<Boolean>, city: MutableState<String>, category: MutableState<String?>,
    perms: MutableState<EventPermissions?>, who: MutableState<String?>, past: MutableState<Boolean>, tab: MutableState<String>,
    scope: CoroutineScope, model: AppViewModel, filtering: MutableState<Boolean>, page: MutableState<Int>,
    list: MutableState<List<EventCard>>, hasMore: MutableState<Boolean>, explore: MutableState<EventExplore?>,
    onResult: (String) -> Unit, listScope: LazyListScope,
) = with(listScope) {
    // Only event pages are forwarded to onResult; any other route the items ask for is dropped.
    val open: (Route) -> Unit = { if (it is Route.EventPage) onResult(it.eventId) }
    item { with(EventsSearchRow(query, showFilters)) { invoke() } }
    // The filters item exists only while showFilters is true, so hiding it removes it from the
    // list instead of collapsing it.
    if (showFilters.value) item { EventsFiltersItem(city, category, perms, who, past)(this) }
    item { EventTabsItem(tab) }
    // The search button writes into the same holders that search and the results below read.
    item { SearchButtonItem(scope, model, filtering, page, tab, query, city, category, who, past, list, hasMore)(this) }
    if (filtering.value) {
        val cards = list.value
        // The empty state is added ahead of the result items, which then contribute zero rows.
        if (cards.isEmpty()) item { EmptyStateItem(tab)(this) }
        // Both branches key each card by its event id, and lazy lists need unique keys, so a card
        // id appearing twice in list cannot be shown. EventsScreenItemNullType gives every card
        // the content type null. The "all" tab and the other tabs differ only in the click action
        // each content class builds.
        if (tab.value == "all") items(cards.size, EventsAllTabItemKey({ it.id }, cards), EventsAllTabItemContentType(EventsScreenItemNullType, cards)) { i ->
            with(EventsAllTabItemContent(cards, model, open)) { invoke(i) }
        } else items(cards.size, EventsTabItemKey({ it.id }, cards), EventsTabItemContentType(EventsScreenItemNullType, cards)) { i ->
            with(EventsTabItemContent(cards, model, open)) { invoke(i) }
        }
        // The load-more item is added only while the last response reported more pages.
        if (hasMore.value) item { with(EventsLoadMoreButton(scope, model, page, tab, query, city, category, who, past, list, hasMore)) { invoke() } }
        // Leaving here keeps the explore sections out while results are shown.
        return@with
    }
    // Until explore has loaded, or if it failed, nothing is shown below the search button.
    val x = explore.value ?: return@with
    // Sections keep this fixed order and an empty one is dropped, so with only nearby and popular
    // events just those two titles appear.
    val sections = listOf("Featured" to x.featured, "You are invited" to x.invited, "Near you" to x.nearby, "Popular" to x.popular,
        "Just added" to x.recent, "Coming up" to x.upcoming).filter { it.second.isNotEmpty() }
    // Shown only when all six sections are empty.
    if (sections.isEmpty()) item { Empty("No events yet. Host the first one!", Icons.Filled.Event) }
    for ((title, cards) in sections) {
        item { SectionTitle(title) }
        // These items have no keys, so they are tracked by position within the list.
        items(cards.size) { i -> EventSectionItem(cards, model, open)(this, i) }
    }
}

/** One rating of a host, with a way to report it when [onReport] is given. */
@Composable
fun ReviewRow(r: HostReview, onReport: (() -> Unit)? = null) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Liber.surface).padding(12.dp)) {
        Row {
            // Ratings are expected in 0..5: a rating of 4 gives "★★★★☆". repeat throws for a
            // negative count, so a rating above 5 fails here.
            Text("★".repeat(r.rating) + "☆".repeat(5 - r.rating), Modifier.weight(1f), color = Liber.warn)
            // The author is left out when by is null, and the time always shows.
            Text(listOfNotNull(r.by?.let { shown(it.handle, it.names) }, ago(r.at)).joinToString(" · "), color = Liber.muted)
        }
        r.text?.let { Text(it) }
        // No Report button appears for my own review or when the caller passes no [onReport].
        if (onReport != null && !r.mine) TextButton(onReport) { Text("Report", color = Liber.muted) }
    }
}

/**
 * The organizer dashboard: stat tiles, my events, then guests' ratings of me. Both are loaded once
 * when the screen opens.
 */
@Composable
fun EventOrganizerScreen(vm: AppViewModel, open: (Route) -> Unit, back: () -> Unit) {
    var dash by remember { mutableStateOf<OrganizerDashboard?>(null) }
    var reviews by remember { mutableStateOf<HostReviews?>(null) }
    LaunchedEffect(Unit) {
        try {
            dash = vm.api.eventOrganizer()
            // Reviews are asked only after the dashboard succeeds. This line needs vm.me and its
            // profileId to be set; a null there throws NullPointerException, which the
            // ApiException catch does not take.
            reviews = vm.api.hostReviews(vm.me!!.profileId!!)
        } catch (e: ApiException) {
            vm.setToast(e.message)
        }
    }
    Column(Modifier.fillMaxSize().background(Liber.bg)) {
        TopBar("My events", back) {
            // The create button shows only when the dashboard says canCreate; while dash is null
            // it is hidden.
            if (dash?.canCreate == true) IconButton({ open(Route.CreateEvent) }) { Icon(Icons.Filled.Add, "Create event", tint = Liber.rose) }
        }
        // Without a dashboard nothing below the top bar is drawn, even if reviews have arrived.
        val d = dash ?: return@Column
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            val s = d.stats
            // Seven tiles in rows of four make rows of 4 and 3. With weight(1f), each tile in the
            // second row takes a third of the width instead of a quarter.
            val tiles = listOf("Events" to s.total, "Upcoming" to s.upcoming, "Drafts" to s.drafts, "To answer" to s.pendingRequests,
                "Guests" to s.approvedParticipants, "Completed" to s.completed, "Cancelled" to s.cancelled)
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (row in tiles.chunked(4)) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for ((label, n) in row) Column(
                            Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(Liber.surface).padding(10.dp).semantics(mergeDescendants = true) {},
                        ) {
                            Text("$n", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                            Text(label, color = Liber.muted, style = MaterialTheme.typography.labelMedium)
                        }
                    }
                }
            }
            // The empty state offers a create button of its own here, whatever canCreate says.
            if (d.events.isEmpty()) item { Empty("You have not made an event yet.", Icons.Filled.Event, "Create event") { open(Route.CreateEvent) } }
            // Organizer items are keyed by event id, and every item's content type comes from
            // EventOrganizerNullContentType.
            items(d.events.size, EventOrganizerItemKey({ it.id }, d.events), EventOrganizerContentType(EventOrganizerNullContentType, d.events)) { i ->
                EventOrganizerItemContent(d.events, vm) { open(Route.EventPage(it.id)) }(this, i)
            }
            // The ratings section appears only when there is at least one review. A missing
            // average shows as 0.0, and 4.36 shows as "4.4".
            reviews?.takeIf { it.items.isNotEmpty() }?.let { r ->
                item { SectionTitle("Guests' ratings · ${"%.1f".format(Locale.ENGLISH, r.stats.rating ?: 0.0)} ★ (${r.stats.reviews})") }
                // No report callback is passed, so these rows never show a Report button.
                items(r.items) { ReviewRow(it) }
            }
        }
    }
}
