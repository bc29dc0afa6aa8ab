/*
 * Shows one event: EventScreen loads an EventDetail for the id into a state holder, then draws a
 * top bar and a lazy list with photos, an info card, a host or guest panel, the guest list,
 * invitations and host ratings. Most actions run through vm.run with a helper that receives
 * onChange, which replaces the whole EventDetail in that holder so the screen recomposes from the
 * new value, while reload fetches it again from the API. HostPanel reads the same holder, not a
 * snapshot, so photo uploads can write into it. Each dialog is driven by a boolean or id flag held
 * by the composable that shows it.
 */
package com.valsarel.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.EventDetail
import com.valsarel.app.data.EventImageItem
import com.valsarel.app.data.EventParticipant
import com.valsarel.app.data.Labels
import com.valsarel.app.ui.theme.Liber
import kotlinx.coroutines.launch

/** A consent to tick: [label] with its second-language [label2] under it. */
@Composable
fun CheckRow(checked: Boolean, onChange: (Boolean) -> Unit, label: String, label2: String) {
    // The whole row is the toggle with the checkbox role, so tapping either text line flips it;
    // the Checkbox below gets a null callback and takes no clicks of its own.
    Row(Modifier.fillMaxWidth().toggleable(checked, role = Role.Checkbox, onValueChange = onChange).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, null)
        Column(Modifier.padding(start = 8.dp)) {
            Text(label)
            Text(label2, color = Liber.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** A dialog asking why something is reported; [send] gets the chosen reason and the details. */
@Composable
private fun ReportDialog(vm: AppViewModel, title: String, onClose: () -> Unit, send: suspend (MutableState<String?>, MutableState<String>) -> Unit) {
    // Stays null until a reason is picked, and the send button is enabled only then; both states
    // go to send as holders, so it reads their current values.
    val reason = remember { mutableStateOf<String?>(null) }
    val details = remember { mutableStateOf("") }
    // On success vm.run's onOk shows a thank-you toast and closes the dialog.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ChipRow { ReportReviewReasonChips(Labels.reportReasons, reason) }
                Field(details.value, { details.value = it }, "Details (optional)", singleLine = false)
            }
        },
        confirmButton = {
            TextButton({ vm.run(onOk = { vm.setToast("Thanks. Our team will look at it."); onClose() }) { send(reason, details) } }, enabled = reason.value != null) {
                Text("Send report", color = Liber.rose)
            }
        },
        dismissButton = { TextButton(onClose) { Text("Cancel", color = Liber.muted) } },
    )
}

/**
 * Top-level event page for eventId; open navigates to another route and back leaves the screen.
 */
@Composable
fun EventScreen(vm: AppViewModel, eventId: String, open: (Route) -> Unit, back: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Null until the first load succeeds; until then only the top bar is drawn.
    val state = remember { mutableStateOf<EventDetail?>(null) }
    val reporting = remember { mutableStateOf(false) }
    // Id of the rating being reported; a non-null value shows the rating report dialog.
    var reportingReview by remember { mutableStateOf<String?>(null) }
    // Panels pass in the detail they get back, and it replaces the old one whole.
    val onChange: (EventDetail) -> Unit = { state.value = it }
    // Refetches in the background; runCatching drops any failure, so the old detail stays and no
    // toast appears, unlike the first load.
    val reload: () -> Unit = { scope.launch { runCatching { vm.api.eventDetail(eventId) }.onSuccess(onChange) } }
    // Keyed on eventId, so opening another event fetches again. Only ApiException is caught and
    // shown as a toast, leaving state null.
    LaunchedEffect(eventId) {
        try { state.value = vm.api.eventDetail(eventId) } catch (e: ApiException) { vm.setToast(e.message) }
    }
    // Remembered once, so it keeps the first holders it was given; it still sees new details
    // because it holds the state object, not its value.
    val actions = remember { EventScreenActions(state, scope, vm, reporting) }
    Column(Modifier.fillMaxSize().background(Liber.bg)) {
        // Title falls back to "Event" while loading.
        TopBar(state.value?.title ?: "Event", back) { actions() }
        // Leaves the Column early, so nothing below the bar is laid out before the detail arrives.
        val e = state.value ?: return@Column
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The photo strip is added only when there are images; each item gets the full list
            // and its index.
            if (e.images.isNotEmpty()) item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { items(e.images.size) { i -> EventPhotoItem(e.images, open, vm, i) } }
            }
            item { EventInfo(vm, e, open) }
            // mine picks host or guest controls; HostPanel gets the holder so uploads can update
            // it directly.
            item { if (e.mine) HostPanel(vm, state, onChange, reload, open, back) else GuestPanel(vm, e, onChange, reload, open, back) }
            if (e.mine && e.participants.isNotEmpty()) item { SectionTitle("Guests") }
            // Guests are listed only for the host, keyed by profile id so rows keep their identity
            // when the list changes.
            if (e.mine) items(e.participants, key = { it.profile.id }) { p -> ParticipantRow(vm, e, p, onChange) }
            if (e.invitations.isNotEmpty()) item { SectionTitle("Invitations") }
            items(e.invitations, key = { it.id }) { i ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${shown(i.profile.handle, i.profile.names)} · ${statusText(i.status, null)}", Modifier.weight(1f))
                    // PENDING offers Cancel, ACCEPTED offers nothing, and any other status offers
                    // Resend.
                    if (i.status == "PENDING") TextButton({ vm.run { cancelInvite(onChange, vm, e, i) } }) { Text("Cancel", color = Liber.muted) }
                    else if (i.status != "ACCEPTED") TextButton({ vm.run { resendInvite(onChange, vm, e, i) } }) { Text("Resend", color = Liber.rose) }
                }
            }
            if (e.reviews.isNotEmpty()) item { SectionTitle("Guests' ratings of the host") }
            // No key is given, so reviews are keyed by position; the report tap stores the review
            // id.
            items(e.reviews) { r -> ReviewRow(r) { reportingReview = r.id } }
        }
    }
    // The !! relies on the send button staying disabled until a reason is chosen. After sending,
    // only the local copy is marked reported; nothing is refetched.
    if (reporting.value) ReportDialog(vm, "Report this event", { reporting.value = false }) { reason, details ->
        reportEventSubmit(vm, eventId, reason.value!!, details)
        state.value = state.value?.copy(reported = true)
    }
    reportingReview?.let { id -> ReportDialog(vm, "Report this rating", { reportingReview = null }) { reason, details -> reportReviewSubmit(vm, id, reason, details) } }
}

@Composable
private fun EventInfo(vm: AppViewModel, e: EventDetail, open: (Route) -> Unit) {
    // Rounded info card with time, place, counts, host and optional text fields.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Liber.surface).padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The end time is appended after an en dash only when endsAt is set.
        Text(eventTime(e.startsAt) + (e.endsAt?.let { " – " + eventTime(it) } ?: ""), fontWeight = FontWeight.SemiBold)
        // For an offline event, null address parts are dropped: venueName null, venue "Hall 2",
        // area null, city "Town" gives "Hall 2, Town".
        Text(if (e.online) "Online" else listOfNotNull(e.venueName, e.venue, e.area, e.city).joinToString(", "), color = Liber.muted)
        // With capacity 20 and 5 confirmed this reads "5 of 20 places taken"; without capacity it
        // reads "5 going".
        Text("${e.categoryLabel} · For ${e.who}" + (e.capacity?.let { " · ${e.confirmed} of $it places taken" } ?: " · ${e.confirmed} going"), color = Liber.muted)
        e.host?.let { h ->
            val s = e.hostStats
            // The rating part appears only when stats carry a rating: 4.26 with 12 reviews gives "
            // · 4.3 ★ (12)", formatted in the default locale.
            Text("Hosted by ${shown(h.handle, h.names)}" + (s?.rating?.let { " · %.1f ★ (%d)".format(it, s.reviews) } ?: ""),
                Modifier.clickable { open(Route.Profile(h.handle)) }, color = Liber.rose)
        }
        // The about text has an empty label so it shows bare; stayType is looked up in the STAY
        // pairs and falls back to the raw code.
        for ((label, value) in listOf("" to e.about, "Price: " to e.priceNote, "Dress code: " to e.dressCode, "Rules: " to e.rules,
            "Note: " to e.specialInstructions, "Cancellation: " to e.cancellationPolicy, "Stay: " to e.stayType?.let { s -> STAY.toMap()[s] ?: s },
            "Meeting point: " to e.meetingPoint, "Pick-up from: " to e.pickupCity, "Plan: " to e.itinerary, "Contact: " to e.organizerContact, "Group: " to e.groupName)) {
            // Null or blank values produce no line.
            value?.takeIf { it.isNotBlank() }?.let { Text(label + it) }
        }
        if (e.online && e.onlineLink != null) Text(e.onlineLink, color = Liber.rose)
    }
}

/**
 * Controls for a guest: request state, join, invitation, chat and rating the host.
 */
@Composable
private fun GuestPanel(vm: AppViewModel, e: EventDetail, onChange: (EventDetail) -> Unit, reload: () -> Unit, open: (Route) -> Unit, back: () -> Unit) {
    var joining by remember { mutableStateOf(false) }
    // Zero means no star picked, which keeps the rate button disabled.
    val stars = remember { mutableStateOf(0) }
    val review = remember { mutableStateOf("") }
    // The guest's own request; null means they have none.
    val r = e.myRequest
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        e.registrationNote?.let { Banner(it, Liber.warn) }
        if (e.invitation != null) Banner("You are invited. Accept to join, or decline.", Liber.rose)
        // Status strings other than these five, or no request, add nothing here.
        when (r?.status) {
            "PENDING" -> {
                Banner("Your request waits for the host.", Liber.warn)
                GhostButton("Withdraw request", Modifier.fillMaxWidth(), Liber.muted) { vm.run { GuestPanelWithdrawRequest(onChange, vm, e)() } }
            }
            "WAITLIST" -> {
                Banner("You are number ${r.waitlistPlace} on the waitlist.", Liber.warn)
                GhostButton("Leave the waitlist", Modifier.fillMaxWidth(), Liber.muted) { vm.run { GuestPanelLeaveWaitlist(onChange, vm, e)() } }
            }
            "APPROVED" -> {
                Banner(if (r.checkedIn) "You are checked in. Enjoy!" else "You are going!", Liber.ok)
                // A place can be cancelled only while the event phase is UPCOMING.
                if (e.phase == "UPCOMING") GhostButton("Cancel my place", Modifier.fillMaxWidth(), Liber.danger) { vm.run { GuestPanelCancelPlace(onChange, vm, e)() } }
            }
            "REJECTED" -> Banner("The host did not approve your request.", Liber.muted)
            "REMOVED" -> Banner("The host took you off the guest list.", Liber.muted)
        }
        // The label prefers an invitation, then the waitlist: with no invitation, canRequest false
        // and canWaitlist true it reads "Join the waitlist". Every label opens the join dialog.
        if (e.canRequest || e.canWaitlist) PrimaryButton(
            if (e.invitation != null) "Accept invitation" else if (e.canWaitlist) "Join the waitlist" else "Request to join", Modifier.fillMaxWidth(),
        ) { joining = true }
        // After declining, a PRIVATE event sends the user back; any other visibility reloads the
        // detail.
        if (e.invitation != null) GhostButton("Decline invitation", Modifier.fillMaxWidth(), Liber.muted) { vm.run(onOk = if (e.visibility == "PRIVATE") back else reload) { GuestPanelDecline(vm, e)() } }
        // The audience hint shows only to users who have no request.
        if (!e.fitsMe && r == null) Text("This event is for ${e.who}.", color = Liber.muted)
        if (e.canChat) GhostButton("Event chat", Modifier.fillMaxWidth()) { vm.run { openEventChat(open, vm, e) } }
        if (e.canReview) {
            Text("How was the host?", fontWeight = FontWeight.SemiBold)
            Row {
                // Star n is filled when n is at most the chosen count, so 3 gives ★★★☆☆; each star
                // also carries a spoken label.
                for (n in 1..5) Text(if (n <= stars.value) "★" else "☆", Modifier.clickable { stars.value = n }.semantics { contentDescription = "$n stars" }.padding(4.dp),
                    color = Liber.warn, fontSize = 30.sp)
            }
            Field(review.value, { review.value = it }, "A few words (optional)", singleLine = false)
            // The star and text holders are passed whole, so the helper reads their values at send
            // time.
            PrimaryButton("Rate the host", Modifier.fillMaxWidth(), enabled = stars.value > 0) { vm.run { rateHostReview(vm, e, stars, review, onChange) } }
        }
        e.myReview?.let { Text("You rated the host " + "★".repeat(it.rating), color = Liber.muted) }
    }
    // The dialog's first callback gets the updated detail, stores it and closes; the second only
    // closes.
    if (joining) JoinDialog(e, vm, { onChange(it); joining = false }) { joining = false }
}

/**
 * Controls for the event's own host: publish, edit, registration, invites, photos, cancel and
 * delete.
 */
@Composable
private fun HostPanel(vm: AppViewModel, state: MutableState<EventDetail?>, onChange: (EventDetail) -> Unit, reload: () -> Unit, open: (Route) -> Unit, back: () -> Unit) {
    // Returns without drawing anything until a detail is loaded.
    val e = state.value ?: return
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    var cancelling by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    var inviting by remember { mutableStateOf(false) }
    // The picker gives null when the user picks nothing; a chosen image is uploaded in this scope
    // with the state holder so the result can be stored.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { addEventPhoto(vm, e.id, ctx, uri, state) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (e.status == "DRAFT") {
            Banner("A draft: only you see it until you publish it.", Liber.warn)
            PrimaryButton("Publish", Modifier.fillMaxWidth()) { vm.run { HostPanelPublish(onChange, vm, e)() } }
        }
        // The registration note turns red once the event is CANCELLED.
        e.registrationNote?.let { Banner(it, if (e.status == "CANCELLED") Liber.danger else Liber.warn) }
        // Edit is hidden for a cancelled event; the registration toggle shows only while ACTIVE
        // and its label follows registrationOpen.
        if (e.status != "CANCELLED") Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GhostButton("Edit", Modifier.weight(1f)) { open(Route.EditEvent(e.id)) }
            if (e.status == "ACTIVE") GhostButton(if (e.registrationOpen) "Close registration" else "Open registration", Modifier.weight(1f)) {
                vm.run { toggleEventRegistration(onChange, vm, e) }
            }
        }
        // Inviting and the event chat are offered only while ACTIVE.
        if (e.status == "ACTIVE") Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GhostButton("Invite friends", Modifier.weight(1f)) { inviting = true }
            if (e.canChat) GhostButton("Event chat", Modifier.weight(1f)) { vm.run { openEventChat(open, vm, e) } }
        }
        if (e.status != "CANCELLED") GhostButton("Add photo", Modifier.fillMaxWidth()) {
            picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
        // A second photo strip for the host, with its own item key and item content.
        if (e.images.isNotEmpty()) LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(e.images.size, HostPanelItemKey({ it.id }, e.images)) { i -> HostPanelItemContent(e.images, vm, onChange, e, i) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Cancel is hidden once cancelled, while Delete is always offered.
            if (e.status != "CANCELLED") GhostButton("Cancel event", Modifier.weight(1f), Liber.danger) { cancelling = true }
            GhostButton("Delete event", Modifier.weight(1f), Liber.danger) { deleting = true }
        }
    }
    // The friend list is capped at 360 dp so long lists scroll inside the dialog.
    if (inviting) AlertDialog(
        onDismissRequest = { inviting = false },
        title = { Text("Invite friends") },
        text = {
            Column {
                InviteNoteItem(e)
                Box(Modifier.heightIn(max = 360.dp)) { FriendInviteRow(vm, scope, e, onChange) }
            }
        },
        confirmButton = { TextButton({ inviting = false }) { Text("Done", color = Liber.rose) } },
    )
    if (cancelling) {
        // Remembered inside the if, so the reason is dropped when the dialog closes and starts
        // empty next time.
        var reason by remember { mutableStateOf("") }
        // Confirming closes the dialog first, then sends the trimmed reason and reloads on
        // success.
        AlertDialog(
            onDismissRequest = { cancelling = false },
            title = { Text("Cancel this event?") },
            text = { Field(reason, { reason = it }, "Why (your guests see it)", singleLine = false) },
            confirmButton = { TextButton({ cancelling = false; vm.run(onOk = reload) { cancelEvent(vm, e.id, reason.trim()) } }) { Text("Yes, cancel it", color = Liber.danger) } },
            dismissButton = { TextButton({ cancelling = false }) { Text("Keep it", color = Liber.muted) } },
        )
    }
    // A successful delete leaves the screen through back, since the event no longer exists.
    if (deleting) AlertDialog(
        onDismissRequest = { deleting = false },
        title = { Text("Delete this event?") },
        text = { Text("It is gone for good.") },
        confirmButton = { TextButton({ deleting = false; vm.run(onOk = back) { deleteEvent(vm, e.id) } }) { Text("Yes, delete it", color = Liber.danger) } },
        dismissButton = { TextButton({ deleting = false }) { Text("Keep it", color = Liber.muted) } },
    )
}

@Composable
private fun ParticipantRow(vm: AppViewModel, e: EventDetail, p: EventParticipant, onChange: (EventDetail) -> Unit) {
    // Local helper that binds a label and one decision function to this participant and onChange.
    @Composable
    fun act(label: String, color: Color, decide: suspend ((EventDetail) -> Unit, AppViewModel, EventDetail, EventParticipant) -> Unit) =
        TextButton({ vm.run { decide(onChange, vm, e, p) } }) { Text(label, color = color) }
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Liber.surface).padding(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(p.profile.handle, p.profile.kind, 36, img(vm, p.profile.avatarUrl))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(shown(p.profile.handle, p.profile.names), fontWeight = FontWeight.SemiBold)
                // Parts are joined with dots: status text, then "checked in", "no-show" and
                // "missed 2 event(s)" when noShows is 2; null or false flags add nothing.
                Text(listOfNotNull(statusText(p.status, null), "checked in".takeIf { p.checkedIn == true }, "no-show".takeIf { p.noShow == true },
                    p.noShows?.takeIf { it > 0 }?.let { "missed $it event(s)" }).joinToString(" · "), color = Liber.muted)
            }
        }
        p.note?.let { Text("“$it”") }
        Row {
            // A participant counts as marked once checked in or flagged as a no-show.
            val marked = p.checkedIn == true || p.noShow == true
            when {
                // Waiting and waitlisted guests can be approved or rejected.
                p.status == "PENDING" || p.status == "WAITLIST" -> {
                    act("Approve", Liber.ok, ::approveParticipant)
                    act("Reject", Liber.danger, ::rejectParticipant)
                }
                // Check-in and no-show appear only when canCheckIn allows them; Remove is always
                // there for an unmarked approved guest.
                p.status == "APPROVED" && !marked -> {
                    if (e.canCheckIn) {
                        act("Check in", Liber.ok, ::checkInParticipant)
                        act("No-show", Liber.warn, ::markNoShow)
                    }
                    act("Remove", Liber.danger, ::removeParticipant)
                }
            }
            // Marked, rejected and removed guests get Undo, so an approved guest who is marked
            // sees only Undo.
            if (marked || p.status == "REJECTED" || p.status == "REMOVED") act("Undo", Liber.muted, ::undoParticipantDecision)
        }
    }
}
