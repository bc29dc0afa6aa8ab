/*
 * Builds the form for creating or editing an event and the JSON body sent for it.
 * CreateEventScreen loads the event when editing, then the member's permissions and own groups,
 * and shows only the top bar until the permissions arrive. Field edits go through `set` into one
 * EventEditFields state. The three times are kept apart as LocalDateTime states, each typed
 * through DateTimeField. The save button hands these states to CreateEventClickHandler or
 * SaveEventClickHandler. Those lead to publishEvent or saveEvent: each sets busy and relies on
 * body, which turns the times into instants in the screen's zone, picks the encoder and removes
 * the fields the permissions do not allow.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.EventEditFields
import com.valsarel.app.data.EventPermissions
import com.valsarel.app.data.GroupCard
import com.valsarel.app.ui.theme.Liber
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

/** Where guests of a trip stay (EventEditFields.stayType) and its label. */
val STAY = listOf("HOTEL" to "Hotel", "RESORT" to "Resort", "VILLA" to "Villa", "HOMESTAY" to "Homestay", "CAMP" to "Camp")

/**
 * The same pattern fills the text fields from stored times and parses what is typed, so
 * "2025-06-21 20:30" goes both ways.
 */
private val WHEN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/** Encodes every field, defaults and nulls too, so that an edit clears what was cleared. */
private val everyField = Json { encodeDefaults = true }

/**
 * The request body of a new ([creating]) or edited event: its fields, with the times as instants of
 * [zone]. A new event leaves out the fields still at their defaults; fields the member's
 * [permissions] don't offer are never sent.
 */
internal fun body(
    permissions: EventPermissions, fields: MutableState<EventEditFields>, start: MutableState<LocalDateTime?>, zone: ZoneId,
    end: MutableState<LocalDateTime?>, deadline: MutableState<LocalDateTime?>, creating: Boolean,
): JsonObject {
    // A null time stays null. In a zone at +02:00, 2025-06-21 20:30 becomes
    // "2025-06-21T18:30:00Z".
    fun iso(t: MutableState<LocalDateTime?>) = t.value?.atZone(zone)?.toInstant()?.toString()
    // startsAt takes a String, so a missing start is sent as "". The screen only enables saving
    // once a start has parsed.
    val f = fields.value.copy(startsAt = iso(start).orEmpty(), endsAt = iso(end), registrationDeadline = iso(deadline))
    // The plain Json leaves out properties still at their defaults, so a new event sends only what
    // was filled in. An edit uses everyField, so a field cleared back to null or its default is
    // still sent and overwrites the stored value.
    val all = (if (creating) Json else everyField).encodeToJsonElement(f).jsonObject
    // Each name here is a key of the encoded object. A false permission removes its keys whether
    // or not the member changed those fields.
    val off = buildList {
        if (!permissions.price) add("priceNote")
        if (!permissions.capacity) addAll(listOf("capacity", "maxCouples"))
        if (!permissions.rules) addAll(listOf("rules", "dressCode", "specialInstructions"))
        if (!permissions.venue) addAll(listOf("venueName", "venueType", "venue"))
        if (!permissions.autoConfirm) add("autoConfirm")
        if (!permissions.groupLink) add("groupId")
        if (!permissions.privateEvents) add("visibility")
        if (!permissions.online) addAll(listOf("online", "onlineLink"))
    }
    // The result is the encoded map without the listed keys; keys that are absent are simply
    // skipped.
    return JsonObject(all - off.toSet())
}

/** Creates the event (as a draft) and hands its id to [onCreated]. */
internal fun publishEvent(
    model: AppViewModel, busy: MutableState<Boolean>, onCreated: (String) -> Unit, permissions: EventPermissions, fields: MutableState<EventEditFields>,
    start: MutableState<LocalDateTime?>, zone: ZoneId, end: MutableState<LocalDateTime?>, deadline: MutableState<LocalDateTime?>,
) {
    // Busy is set here and passed on with the rest of the states to createEventAndNotify.
    busy.value = true
    model.run { createEventAndNotify(onCreated, model, permissions, fields, start, zone, end, deadline, busy) }
}

/** Saves the edited event [eventId] and hands its id to [onSaved]. */
internal fun saveEvent(
    model: AppViewModel, busy: MutableState<Boolean>, eventId: String, onSaved: (String) -> Unit, permissions: EventPermissions,
    fields: MutableState<EventEditFields>, start: MutableState<LocalDateTime?>, zone: ZoneId, end: MutableState<LocalDateTime?>, deadline: MutableState<LocalDateTime?>,
) {
    // Busy goes back to false in finally, whether updateEvent returns or throws. onSaved runs only
    // after updateEvent returns, and an exception still propagates after the reset.
    busy.value = true
    model.run {
        try {
            model.api.updateEvent(eventId, body(permissions, fields, start, zone, end, deadline, false))
            onSaved(eventId)
        } finally {
            busy.value = false
        }
    }
}

/** A date and time typed as 2025-06-21 20:30; [state] holds it, or null while the text is no such time. */
@Composable
private fun DateTimeField(label: String, state: MutableState<LocalDateTime?>) {
    // The text is taken from the state only when the field is first composed. The screen therefore
    // fills the times before it shows the form (see the load order below).
    var text by remember { mutableStateOf(state.value?.format(WHEN).orEmpty()) }
    // Every keystroke stores the text and parses the trimmed text. Text such as "21/06/2025 20:30"
    // does not fit the pattern and sets the state to null.
    Field(text, { t -> text = t; state.value = runCatching { LocalDateTime.parse(t.trim(), WHEN) }.getOrNull() }, "$label (YYYY-MM-DD HH:MM)")
    // Blank text also leaves the state null but shows no hint, so an empty optional time is
    // allowed.
    if (text.isNotBlank() && state.value == null) Text("Write it as 2025-06-21 20:30", color = Liber.danger, style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun Toggle(label: String, on: Boolean, onChange: (Boolean) -> Unit) = Row(verticalAlignment = Alignment.CenterVertically) {
    // The weighted label takes the free width and pushes the switch to the row's end.
    Text(label, Modifier.weight(1f))
    Switch(on, onChange)
}

@Composable
fun CreateEventScreen(vm: AppViewModel, back: () -> Unit, onDone: (String) -> Unit, eventId: String? = null) {
    // Null until loaded; while it is null the form is not composed.
    var permissions by remember { mutableStateOf<EventPermissions?>(null) }
    var groups by remember { mutableStateOf<List<GroupCard>>(emptyList()) }
    val fields = remember { mutableStateOf(EventEditFields()) }
    val start = remember { mutableStateOf<LocalDateTime?>(null) }
    val end = remember { mutableStateOf<LocalDateTime?>(null) }
    val deadline = remember { mutableStateOf<LocalDateTime?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Remembered once, so times are read in and written out with the same zone even if the device
    // zone changes meanwhile.
    val zone = remember { ZoneId.systemDefault() }
    // Keyed on eventId, so opening a different event loads again.
    LaunchedEffect(eventId) {
        try {
            if (eventId != null) {
                // An event without an edit block starts from default fields.
                val edit = vm.api.eventDetail(eventId).edit ?: EventEditFields()
                // Blank or missing instants become null, which leaves those time fields empty.
                fun local(iso: String?) = iso?.takeIf { it.isNotBlank() }?.let { LocalDateTime.ofInstant(Instant.parse(it), zone) }
                fields.value = edit
                start.value = local(edit.startsAt)
                end.value = local(edit.endsAt)
                deadline.value = local(edit.registrationDeadline)
            }
            // Loaded after the edit fields, so the form composes with the times already set;
            // DateTimeField reads its state only on first composition.
            permissions = vm.api.eventPermissions()
            groups = vm.api.groups(mine = true).filter { it.mine }
        } catch (e: ApiException) {
            vm.setToast(e.message)
        }
    }
    Column(Modifier.fillMaxSize().background(Liber.bg)) {
        TopBar(if (eventId == null) "New event" else "Edit event", back)
        // Returns from the Column, so only the top bar shows until the permissions load.
        val p = permissions ?: return@Column
        if (!p.canCreate) {
            Empty(p.whyNot ?: "You can't host events yet.")
            return@Column
        }
        val f = fields.value
        // Applies the change to the current fields.value rather than the captured `f`, so two
        // edits in one frame both take effect.
        fun set(change: EventEditFields.() -> EventEditFields) { fields.value = fields.value.change() }
        // Keeps digits, at most five, so "1 2a34567" becomes 12345. No digits gives null, which
        // the Places label describes as no limit.
        fun num(s: String) = s.filter(Char::isDigit).take(5).toIntOrNull()
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Field(f.title, { set { copy(title = it.take(120)) } }, "Title")
            Field(f.about.orEmpty(), { set { copy(about = it) } }, "About the event", singleLine = false, minLines = 3)
            Text("Category", style = MaterialTheme.typography.labelLarge)
            ChipRow { CategoryChips(p, fields) }
            // Stay chips show only for the TRAVEL category; choosing another category hides them
            // but leaves stayType in the fields.
            if (f.category == "TRAVEL") {
                Text("Stay", style = MaterialTheme.typography.labelLarge)
                ChipRow { StayChips(fields) }
            }
            DateTimeField("Starts", start)
            DateTimeField("Ends", end)
            DateTimeField("Registration closes", deadline)
            if (p.online) Toggle("Online event", f.online) { set { copy(online = it) } }
            // Online shows the link field; otherwise city, area and venue. Values typed in the
            // hidden branch stay in the fields and are sent unless a permission removes them.
            if (f.online) Field(f.onlineLink.orEmpty(), { set { copy(onlineLink = it) } }, "Link for guests")
            else {
                Field(f.city, { set { copy(city = it) } }, "City")
                Field(f.area.orEmpty(), { set { copy(area = it) } }, "Area")
                if (p.venue) Field(f.venueName.orEmpty(), { set { copy(venueName = it) } }, "Venue")
            }
            Text("Who can join", style = MaterialTheme.typography.labelLarge)
            ChipRow {
                // Each chip flips its own flag, and it shows only when the permissions allow that
                // kind of guest.
                if (p.couples) Chip("Couples", f.allowCouples, { set { copy(allowCouples = !allowCouples) } })
                if (p.singleWomen) Chip("Single women", f.allowSingleWomen, { set { copy(allowSingleWomen = !allowSingleWomen) } })
                if (p.singleMen) Chip("Single men", f.allowSingleMen, { set { copy(allowSingleMen = !allowSingleMen) } })
            }
            if (p.capacity) Field(f.capacity?.toString().orEmpty(), { set { copy(capacity = num(it)) } }, "Places (empty: no limit)", keyboardType = KeyboardType.Number)
            if (p.price) Field(f.priceNote.orEmpty(), { set { copy(priceNote = it) } }, "Price")
            if (p.rules) {
                Field(f.dressCode.orEmpty(), { set { copy(dressCode = it) } }, "Dress code")
                Field(f.rules.orEmpty(), { set { copy(rules = it) } }, "House rules", singleLine = false)
            }
            if (p.autoConfirm) Toggle("Let everyone in without my approval", f.autoConfirm) { set { copy(autoConfirm = it) } }
            Toggle("Keep a waitlist when it is full", f.waitlist) { set { copy(waitlist = it) } }
            if (p.groupLink && groups.isNotEmpty()) {
                Text("Group", style = MaterialTheme.typography.labelLarge)
                // Tapping the selected group clears it, and tapping another replaces it, so at
                // most one group is linked.
                ChipRow { groups.forEach { g -> Chip(g.name, f.groupId == g.id, { set { copy(groupId = if (groupId == g.id) null else g.id) } }) } }
            }
            if (p.privateEvents) Toggle("Private: only invited guests see it", f.visibility == "PRIVATE") { set { copy(visibility = if (it) "PRIVATE" else "PUBLIC") } }
            // Only a title and a parsed start are required. End and deadline are optional, and
            // unparsable text there is sent as null.
            val ready = f.title.isNotBlank() && start.value != null
            // With no eventId the button creates a draft; otherwise it saves the existing event,
            // and the label follows the same choice.
            PrimaryButton(if (eventId == null) "Save as draft" else "Save changes", Modifier.fillMaxWidth(), enabled = ready, loading = busy.value,
                onClick = if (eventId == null) CreateEventClickHandler(vm, busy, onDone, p, fields, start, zone, end, deadline)
                else SaveEventClickHandler(vm, busy, eventId, onDone, p, fields, start, zone, end, deadline))
        }
    }
}
