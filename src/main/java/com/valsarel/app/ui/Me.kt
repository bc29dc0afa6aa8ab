/*
 * My own profile's settings: editing it, my desires and limits, couple and safety (pause, leave,
 * make a couple, my partner's details and changes, my name) and the couple video check.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.CoupleCheckState
import com.valsarel.app.data.Labels
import com.valsarel.app.data.MyProfileResp
import com.valsarel.app.live.LivePublisher
import com.valsarel.app.ui.theme.Liber
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.VideoTrack

/** A settings screen's frame: the bar, then [content] in a scrolling column once [ready]. */
@Composable
private fun MeFrame(title: String, back: () -> Unit, ready: Boolean, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize().background(Liber.bg)) {
        TopBar(title, back)
        // While not ready, content is never composed, so callers can assert their data inside it.
        if (!ready) Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = Liber.rose) }
        else Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { content() }
    }
}

/**
 * Edits copies of my loaded profile's fields. Save calls saveProfile inside vm.run and passes its
 * String result to saved, so saved runs only if saveProfile returns; by default saved just calls
 * back.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EditProfileScreen(vm: AppViewModel, back: () -> Unit, saved: (String) -> Unit = { back() }) {
    // Stays null until loadMyProfile fills it; until then MeFrame shows only the spinner.
    val data = remember { mutableStateOf<MyProfileResp?>(null) }
    LaunchedEffect(Unit) { loadMyProfile(vm, data) }
    val p = data.value?.profile
    MeFrame("Edit profile", back, p != null) {
        // MeFrame composes this only when p != null, so the assertion holds.
        p!!
        // Keying on p means a newly loaded profile object resets every field below to its values,
        // dropping unsaved edits.
        val handle = remember(p) { mutableStateOf(p.handle) }
        val bio = remember(p) { mutableStateOf(p.bio.orEmpty()) }
        val city = remember(p) { mutableStateOf(p.city.orEmpty()) }
        // A state list copy of lookingFor, so toggling a chip recomposes it without changing p.
        val looking = remember(p) { mutableStateListOf<String>().apply { addAll(p.lookingFor) } }
        val experience = remember(p) { mutableStateOf(p.experience) }
        val visibility = remember(p) { mutableStateOf(p.desiresVisibility) }
        val allowSm = remember(p) { mutableStateOf(p.allowSingleMaleRequests) }
        val friendsVis = remember(p) { mutableStateOf(p.friendsVisibility) }
        Card {
            Field(handle.value, { handle.value = it }, "Handle")
            Field(bio.value, { bio.value = it.take(500) }, "About you", singleLine = false, minLines = 3)
            Field(city.value, { city.value = it }, "City")
        }
        Card {
            Text("Looking for", fontWeight = FontWeight.Bold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Tapping toggles: remove returns false when the key is absent, and then the key
                // is added.
                Labels.categories.forEach { (key, label) -> Chip(label, key in looking, { if (!looking.remove(key)) looking += key }) }
            }
            Text("Experience", fontWeight = FontWeight.Bold)
            ChipRow { ExperienceChips(experience) }
            Text("Who sees my desires", fontWeight = FontWeight.Bold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { VisibilityChips(visibility) }
            Text("Who sees my friends", fontWeight = FontWeight.Bold)
            ChipRow { FriendsVisibilityChips(friendsVis) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Single men may send me requests", Modifier.weight(1f))
                Switch(allowSm.value, { allowSm.value = it }, colors = SwitchDefaults.colors(checkedTrackColor = Liber.rose))
            }
        }
        PrimaryButton("Save", Modifier.fillMaxWidth()) {
            vm.run {
                // The flag is true only when the trimmed, lowercased handle differs from the
                // stored one: " Anna " against "anna" gives false.
                saved(saveProfile(vm, handle.value.trim().lowercase() != p.handle, looking, p, handle, bio, city, experience, visibility, allowSm, friendsVis))
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DesiresScreen(vm: AppViewModel, back: () -> Unit) {
    val data = remember { mutableStateOf<MyProfileResp?>(null) }
    val desires = remember { mutableStateListOf<String>() }
    val limits = remember { mutableStateListOf<String>() }
    // The lists are filled once, after the load; if data stays null they stay empty and the
    // spinner remains.
    LaunchedEffect(Unit) {
        loadMyProfile(vm, data)
        data.value?.let { desires.addAll(it.myDesires); limits.addAll(it.myLimits) }
    }
    val resp = data.value
    MeFrame("Desires and limits", back, resp != null) {
        Text("Tap once for a desire, twice for a limit (something you don't want), a third time to clear it.", color = Liber.muted)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            for (d in vm.catalog) {
                val limit = d.key in limits
                // A chip shows as selected for a desire or a limit; a limit adds the 🚫 prefix and
                // the danger colour.
                Chip(if (limit) "🚫 ${d.labelEn}" else d.labelEn, d.key in desires || limit, {
                    // Each tap moves a key one step: none → desire → limit → none. A key in
                    // desires is moved to limits, a key in limits is just removed, and any other
                    // key is added to desires.
                    when {
                        desires.remove(d.key) -> limits += d.key
                        limits.remove(d.key) -> Unit
                        else -> desires += d.key
                    }
                }, if (limit) Liber.danger else Liber.rose)
            }
        }
        // A couple's profile shows both partners' choices together.
        if (resp!!.profile?.kind == "COUPLE") Card {
            Text("Our profile shows", fontWeight = FontWeight.Bold)
            // ProfileDesireChips and ProfileLimitChips are built from resp and vm, and then
            // invoked here.
            ChipRow { ProfileDesireChips(resp, vm)() }
            ChipRow { ProfileLimitChips(resp, vm)() }
        }
        // The toast and the return happen only after saveDesires succeeds.
        PrimaryButton("Save", Modifier.fillMaxWidth()) { vm.run(onOk = { vm.setToast("Saved"); back() }) { saveDesires(vm, desires, limits) } }
    }
}

/** Route.CoupleAndSafety: my profile's state and the couple's settings. */
@Composable
fun MeScreen(vm: AppViewModel, open: (Route) -> Unit, back: () -> Unit) {
    val scope = rememberCoroutineScope()
    val data = remember { mutableStateOf<MyProfileResp?>(null) }
    // Re-fetches into the same data, which gives the fields keyed on the profile fresh values.
    val reload: () -> Unit = { scope.launch { loadMyProfile(vm, data) } }
    LaunchedEffect(Unit) { loadMyProfile(vm, data) }
    val confirmLeave = remember { mutableStateOf(false) }
    val couple = remember { mutableStateOf<String?>(null) }
    val partner = remember { PartnerForm() }
    // Seeded once from vm.me; later changes to vm.me do not refill the field.
    val myName = remember { mutableStateOf(vm.me?.name.orEmpty()) }
    val resp = data.value
    val p = resp?.profile
    MeFrame("Couple & safety", back, p != null) {
        p!!
        Card {
            // Any status other than PAUSED or DRAFT is shown as live.
            Text(when (p.status) { "PAUSED" -> "⏸ Your profile is paused"; "DRAFT" -> "⏳ Waiting for your partner"; else -> "✅ Your profile is live" },
                fontWeight = FontWeight.Bold)
            // Shown only for a paused profile; the screen reloads after resumeProfileAction
            // succeeds.
            if (p.status == "PAUSED") PrimaryButton("▶  Resume my profile", Modifier.fillMaxWidth()) { vm.run(true, reload) { resumeProfileAction(vm) } }
            with(MeScreenActions(p, vm, reload, confirmLeave)) { invoke() }
        }
        if (p.kind == "SINGLE") Card {
            Text("Are you a couple? Turn this into a couple profile; your partner joins with their own account.", color = Liber.muted)
            GhostButton("Make a couple profile", Modifier.fillMaxWidth()) { couple.value = "MAKE" }
        }
        if (p.kind == "COUPLE") Card {
            Text("Couple video check", fontWeight = FontWeight.Bold)
            Text(if (p.verifiedCouple) "💞 You are a verified couple." else "Show us you are both real, together, in a short video call.", color = Liber.muted)
            GhostButton("Open the video check", Modifier.fillMaxWidth()) { open(Route.VerifyCall) }
        }
        // One card for each pending change; the partner's changes get Approve and Reject, and mine
        // only a waiting note.
        for (c in resp.pendingChanges) Card {
            Text(if (c.mine) "You asked to change" else "Your partner asks to change", fontWeight = FontWeight.Bold)
            // Surrounding double quotes are stripped from each value, so "\"Berlin\"" shows as
            // Berlin; inner quotes stay.
            for ((k, v) in c.payload) Text("$k: ${v.toString().trim('"')}", color = Liber.muted)
            if (c.mine) Text("Waiting for your partner", color = Liber.muted)
            else Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Either answer reloads the profile afterwards, which drops the handled change if
                // the server no longer lists it.
                PrimaryButton("Approve", Modifier.weight(1f)) { vm.run(onOk = reload) { approvePendingChange(vm, c) } }
                GhostButton("Reject", Modifier.weight(1f), Liber.danger) { vm.run(onOk = reload) { rejectPendingChange(vm, c) } }
            }
        }
        Card {
            Text("My name", fontWeight = FontWeight.Bold)
            Field(myName.value, { myName.value = it }, "The name your profile shows for you")
            PrimaryButton("Save my name", Modifier.fillMaxWidth()) { vm.run(true, reload) { saveMyName(vm, myName) } }
        }
    }
    // The dialogs sit outside MeFrame, so p may be null here, hence the safe call in the title.
    if (confirmLeave.value) AlertDialog(onDismissRequest = { confirmLeave.value = false },
        title = { Text(if (p?.kind == "COUPLE") "Leave the couple profile?" else "Close your profile?") },
        text = { Text("You can make a new profile afterwards.") },
        confirmButton = { MeScreenButton(vm, { confirmLeave.value = false }, "LEAVE", partner, couple) },
        dismissButton = { TextButton(onClick = { confirmLeave.value = false }) { Text("Cancel") } })
    // A non-null couple opens this dialog, and its value is passed on as the mode.
    couple.value?.let { mode ->
        AlertDialog(onDismissRequest = { couple.value = null },
            title = { Text("Make a couple profile") },
            text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { PartnerFields(partner) } },
            confirmButton = { MeScreenButton(vm, reload, mode, partner, couple) },
            dismissButton = { TextButton(onClick = { couple.value = null }) { Text("Cancel") } })
    }
}

/** My partner's name, gender and age. */
@Composable
internal fun PartnerFields(partner: PartnerForm) {
    // The gender choice lives in its own state, and SideEffect copies it into partner after each
    // composition, so PartnerForm holds the latest pick.
    val gender = remember { mutableStateOf(partner.gender) }
    SideEffect { partner.gender = gender.value }
    Field(partner.name, { partner.name = it }, "Partner's first name")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { GenderOptions(false, gender) }
    Field(partner.age, { partner.age = it }, "Partner's age")
}

/**
 * "MAKE" shows "Make couple profile", muted until the partner form is complete; any other mode
 * shows "Leave" in the danger colour.
 */
@Composable
internal fun MeScreenButtonText(mode: String, makePartner: PartnerForm) =
    Text(if (mode == "MAKE") "Make couple profile" else "Leave", color = if (mode == "MAKE" && !makePartner.complete) Liber.muted else Liber.danger,
        fontWeight = FontWeight.Bold)

/**
 * Route.VerifyCall: ask for a couple video check at a time that suits us, or take the request back;
 * once our team starts it, join it with the camera. An open request is looked at again every few seconds.
 */
@Composable
fun VerifyCallScreen(vm: AppViewModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var state by remember { mutableStateOf<CoupleCheckState?>(null) }
    val time = remember { mutableStateOf("") }
    // On ApiException the toast is shown and an empty CoupleCheckState() is set, so the frame
    // still leaves its spinner.
    val reload: () -> Unit = { scope.launch { state = try { vm.api.coupleCheck() } catch (e: ApiException) { vm.setToast(e.message); CoupleCheckState() } } }
    LaunchedEffect(Unit) { reload() }
    val s = state
    MeFrame("Couple video check", onBack, s != null) {
        if (s!!.verifiedCouple) Banner("💞 You are a verified couple.", Liber.ok)
        // Only a REQUESTED or LIVE request counts as open; any other status, REJECTED for example,
        // shows the request form.
        val r = s.request?.takeIf { it.status == "REQUESTED" || it.status == "LIVE" }
        // Every 5000 ms the state is fetched again. The loop's r is the one captured when the
        // effect started, so polling ends only when the status key changes (a null key stops it at
        // once) or the screen leaves.
        LaunchedEffect(r?.status) { while (r != null) { delay(5_000); reload() } }
        // Keyed on the request id, so a new request starts with joining off.
        var joining by remember(r?.id) { mutableStateOf(false) }
        if (r == null) Card {
            Text("Both of you join a short video call with our team, to show you are a real couple. Nothing is recorded.", color = Liber.muted)
            // A note is appended after a colon ("not approved: too dark"); with no note the
            // sentence ends in a full stop.
            s.request?.takeIf { it.status == "REJECTED" }?.let { Text("Your last check was not approved" + (it.note?.let { n -> ": $n" } ?: "."), color = Liber.danger) }
            Field(time.value, { time.value = it }, "When suits you (e.g. Saturday evening)")
            PrimaryButton("Request a video check", Modifier.fillMaxWidth()) { vm.run(onOk = reload) { requestCoupleCheck(vm, time) } }
        } else Card {
            Text(if (r.status == "LIVE") "🎥 Our team is ready for you" else "⏳ Video check requested ${ago(r.createdAt)}", fontWeight = FontWeight.Bold)
            r.preferredTime?.let { Text("You asked for: $it", color = Liber.muted) }
            r.code?.let { Text("Show this code on camera: $it", color = Liber.text) }
            if (r.status == "LIVE") {
                // A failed join calls back here and turns joining off, which brings back the Join
                // button.
                if (joining) CoupleCheckCall(vm) { joining = false }
                else PrimaryButton("Join the video check", Modifier.fillMaxWidth()) { joining = true }
            }
            // Offered for both REQUESTED and LIVE; success reloads the state.
            GhostButton("Cancel the request", Modifier.fillMaxWidth(), Liber.danger) { vm.run(onOk = reload) { cancelCoupleCheck(vm) } }
        }
    }
}

/** The couple's side of the check: the camera, published to the call once allowed; [onFail] after a failed join. Leaving stops it. */
@Composable
private fun CoupleCheckCall(vm: AppViewModel, onFail: () -> Unit) {
    val ctx = LocalContext.current
    val view = LocalView.current
    // Recomposition updates this, and the join effect below restarts when it changes.
    val granted = cameraAndMicGranted()
    var preview by remember { mutableStateOf<VideoTrack?>(null) }
    var on by remember { mutableStateOf(false) }
    // Created once for this composable. level and dark are lambdas, so they read vm.me whenever
    // asked: faceDarkness 40, the default when it is null, gives 0.4f.
    val publisher = remember {
        LivePublisher(ctx, vm.calls.egl, vm.api.http, level = { vm.me?.pixelLevel ?: "LIGHT" }, dark = { (vm.me?.faceDarkness ?: 40) / 100f },
            onProtect = { _, _ -> }, onState = {})
    }
    // The PublisherDisposable returned here is what runs when the call leaves composition.
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        PublisherDisposable(view, publisher)
    }
    // Runs nothing until permission is granted; if permission is granted later, the effect
    // restarts and joins.
    LaunchedEffect(granted) {
        if (granted) try {
            // The camera starts first, so the preview appears before the network join finishes.
            publisher.startCamera()
            preview = publisher.preview
            startLive(publisher, vm.api.joinCoupleCheck())
            // Set only after both joinCoupleCheck and startLive return.
            on = true
        } catch (e: ApiException) {
            // A server error shows its own message; any other failure gets the generic text. Both
            // call onFail.
            vm.setToast(e.message); onFail()
        } catch (_: Exception) {
            vm.setToast("Could not join the video check. Check your internet and try again."); onFail()
        }
    }
    preview?.let { VideoView(it, vm.calls.egl, mirror = false, modifier = Modifier.fillMaxWidth().height(320.dp)) }
    // Permission is checked first, then joined; until on is set, "Joining…" shows.
    Text(if (!granted) "Camera and microphone are needed for the video check." else if (on) "📹 You are on camera with our team." else "Joining…", color = Liber.muted)
}
