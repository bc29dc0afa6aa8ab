/*
 * Draws the steps an account goes through before the main tabs: first name, basics, choosing or
 * joining a profile, inviting a partner, and the 18+ check. Each screen is framed by StageColumn
 * and keeps its form in local state, mostly rememberSaveable so that it survives recreation.
 * Validate checks the input and decides when the main button is enabled. The screens send their
 * work through vm.run, often with refreshAfter = true, and some use onOk to update local state
 * instead. Two loops run in the background: the handle check restarts on each keystroke, and the
 * invite screen refreshes every 3 s.
 */
package com.valsarel.app.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.Invitation
import com.valsarel.app.data.Validate
import com.valsarel.app.data.VerificationInfo
import com.valsarel.app.ui.theme.Liber
import kotlinx.coroutines.delay

/** The frame of every step before the main tabs: a title, a line under it, then the step's own content. */
@Composable
internal fun StageColumn(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxSize().background(Liber.bg).systemBarsPadding().verticalScroll(rememberScrollState()).padding(24.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
) {
    // Scrolling, system-bar padding and the 24 dp margin wrap everything, so a step's content only
    // adds its own rows.
    Text(title, color = Liber.text, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
    Text(subtitle, color = Liber.muted)
    // The step's rows follow with the same 12 dp spacing.
    content()
}

@Composable
private fun LogOutButton(onClick: () -> Unit) = TextButton(onClick = onClick) { Text("Log out", color = Liber.muted) }

/**
 * Shows nothing for a null text, so callers can pass a validator's result straight in.
 */
@Composable
private fun ErrorText(text: String?) = text?.let { Text(it, color = Liber.danger, style = MaterialTheme.typography.bodySmall) }

/** The partner's email (lower-case) or Indian mobile number (+91…), or null when it is neither. */
fun String.partnerContact(): String? = trim().let { if ('@' in it) it.lowercase() else Validate.phone(it) }

/** An account that the server wants a first name for. */
@Composable
fun NameRequiredScreen(vm: AppViewModel) {
    // rememberSaveable keeps the typed name across recreation; it starts from the name the account
    // already has.
    var name by rememberSaveable { mutableStateOf(vm.me?.name ?: "") }
    // Null means valid; it is recomputed on each recomposition.
    val problem = Validate.name(name)
    StageColumn("What's your first name?", "Friends see it on your profile and in chats.") {
        Field(name, { name = it.take(30) }, "First name")
        // An empty field shows no error, but the button still follows problem.
        if (name.isNotEmpty()) ErrorText(problem)
        PrimaryButton("Save", Modifier.fillMaxWidth(), enabled = problem == null) { vm.run(refreshAfter = true) { nameSubmit(vm, name) } }
        LogOutButton(nameRequiredLogout(vm))
    }
}

/** First name, gender and date of birth (18+), for an account that has a profile but not these. */
@Composable
fun BasicsScreen(vm: AppViewModel) {
    // Name and gender start from the account's saved values; the birth date always starts empty.
    val name = rememberSaveable { mutableStateOf(vm.me?.name ?: "") }
    val gender = rememberSaveable { mutableStateOf(vm.me?.gender) }
    var dob by rememberSaveable { mutableStateOf("") }
    // A Result: success when the date is accepted, otherwise a failure whose message is shown
    // below.
    val dobCheck = Validate.birthDate(dob)
    StageColumn("About you", "Only your first name and your age are shown. You must be 18 or older.") {
        Field(name.value, { name.value = it.take(30) }, "First name")
        ChipRow { GenderChips(gender)() }
        // Cut at 10 characters, the length of dd/mm/yyyy.
        Field(dob, { dob = it.take(10) }, "Date of birth (dd/mm/yyyy)")
        // Checked only at full length, so a half-typed date shows no error.
        if (dob.length == 10) ErrorText(dobCheck.exceptionOrNull()?.message)
        // All three must hold: a valid name, a chosen gender and an accepted date.
        PrimaryButton("Continue", Modifier.fillMaxWidth(), enabled = Validate.name(name.value) == null && gender.value != null && dobCheck.isSuccess) {
            // saveBasics receives the Result itself, not its value.
            vm.run(refreshAfter = true) { saveBasics(vm, dobCheck, name, gender) }
        }
        LogOutButton(BasicsLogout(vm))
    }
}

/** One person's first name and age in the signup form; [locked] shows your saved age instead ([lockHint] says why). */
@Composable
fun signupFormPerson(
    couple: Boolean, locked: Boolean, myAge0: String, lockHint: String,
    name: String, onName: (String) -> Unit, age: String, onAge: (String) -> Unit,
    ageCheck: Result<String>?, isSelf: Boolean,
) {
    // isSelf picks the wording, so the same form serves both people.
    val whose = if (isSelf) "Your" else "Your partner's"
    // Titles appear only in the couple form, where there are two people.
    if (couple) Text(if (isSelf) "You" else "Your partner", fontWeight = FontWeight.Bold, color = Liber.text)
    Field(name, { onName(it.take(30)) }, "$whose first name")
    if (name.isNotEmpty()) ErrorText(Validate.name(name))
    // Only your own age can be locked; the partner always types an age.
    if (locked && isSelf) {
        // For example "Age 27 · from the date of birth you gave".
        Text("Age $myAge0 · $lockHint", color = Liber.muted)
    } else {
        // Digits only, at most two: typing "3a5" keeps "35".
        Field(age, { onAge(it.filter(Char::isDigit).take(2)) }, "$whose age", keyboardType = KeyboardType.Number)
        // When ageCheck is null, no error shows.
        if (age.isNotEmpty()) ErrorText(ageCheck?.exceptionOrNull()?.message)
    }
}

/** A new account's profile: single, or a couple's shared one; or the partner's invitation, or their code. */
@Composable
fun ChooseProfileScreen(vm: AppViewModel) {
    // The saved gender and birth date decide the lock and the defaults below.
    val me = vm.me
    // Basics already saved are kept: only the name can still change here.
    val locked = me?.gender != null && me.birthDate != null
    // Empty when there is no birth date or no age can be worked out from it.
    val myAge0 = Validate.ageOf(me?.birthDate)?.toString() ?: ""
    // Which form is shown; it is saved so that it survives recreation.
    var couple by rememberSaveable { mutableStateOf(false) }
    val myName = rememberSaveable { mutableStateOf(me?.name ?: "") }
    val myGender = rememberSaveable { mutableStateOf(me?.gender) }
    val myAge = rememberSaveable { mutableStateOf(myAge0) }
    val partnerName = rememberSaveable { mutableStateOf("") }
    val partnerAge = rememberSaveable { mutableStateOf("") }
    val city = rememberSaveable { mutableStateOf("") }
    var handle by rememberSaveable { mutableStateOf("") }
    // taken, busy and invitation use plain remember: after recreation taken and busy start false,
    // and the effect below fetches the invitation again.
    val taken = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    var invitation by remember { mutableStateOf<Invitation?>(null) }
    var code by rememberSaveable { mutableStateOf("") }
    // Both calls ignore failures; a failed invitation fetch just shows no card.
    LaunchedEffect(Unit) {
        runCatching { vm.api.coupleInvitation() }.onSuccess { invitation = it.invitation }
        // A suggestion is asked for only while the handle is empty, so a handle already typed or
        // saved is not replaced.
        if (handle.isEmpty()) runCatching { vm.api.handleSuggestion() }.onSuccess { handle = it.handle ?: "" }
    }
    // The handle is checked as it is typed.
    LaunchedEffect(handle) {
        // Reset first, so a result for an earlier handle does not stay on screen.
        taken.value = false
        // An invalid handle is never sent; Validate.handle gives the value to check, or null.
        val h = Validate.handle(handle) ?: return@LaunchedEffect
        // Every keystroke changes the key and cancels this effect, so the server is asked only
        // after typing pauses for 400 ms.
        delay(400)
        // A failed check counts as free.
        taken.value = runCatching { !vm.api.handleFree(h) }.getOrDefault(false)
    }
    // With the basics locked there is no own age to check, so this is null.
    val myAgeCheck = if (locked) null else Validate.birthFromAge(myAge.value)
    // The partner's age is checked only in the couple form.
    val partnerAgeCheck = if (couple) Validate.birthFromAge(partnerAge.value) else null
    // Example: a couple with locked basics needs a valid own name, a valid partner name and age, a
    // valid handle and a free handle; the own gender and age are not checked.
    val ready = Validate.name(myName.value) == null && (locked || (myGender.value != null && myAgeCheck?.isSuccess == true)) &&
        (!couple || (Validate.name(partnerName.value) == null && partnerAgeCheck?.isSuccess == true)) &&
        Validate.handle(handle) != null && !taken.value

    StageColumn("Create your profile", "One profile for you alone, or one you share with your partner.") {
        invitation?.let { inv ->
            Card {
                // Falls back to "Your partner" when the inviter's name is missing.
                Text("${inv.fromName ?: "Your partner"} invited you to share the couple profile @${inv.handle}", fontWeight = FontWeight.Bold)
                // Age and city are joined by a dot, and each is left out when absent.
                Text(listOfNotNull(inv.fromAge?.let { "$it years" }, inv.city).joinToString(" · "), color = Liber.muted)
                // The buttons show only when canAccept holds; otherwise the card is information
                // only.
                if (inv.canAccept) ChipRow {
                    PrimaryButton("Accept") { vm.run(refreshAfter = true) { acceptInvitation(vm) } }
                    // On success the card goes away; there is no refresh.
                    GhostButton("Decline", color = Liber.muted) { vm.run(onOk = { invitation = null }) { declineInvitation(vm) } }
                }
            }
        }
        ChipRow {
            Chip("Single", !couple, { couple = false })
            Chip("Couple", couple, { couple = true })
        }
        val lockHint = "from the date of birth you gave"
        ChipRow { if (couple) GenderChips(locked, myGender) else GenderOptions(locked, myGender) }
        // Both builders return a function that takes the lock hint.
        onboardingSignupMy(myName, myAge, myAgeCheck, couple, locked, myAge0)(lockHint)
        // Partner fields appear only for a couple.
        if (couple) onboardingSignupPartner(partnerName, partnerAge, partnerAgeCheck, couple, locked, myAge0)(lockHint)
        Field(city.value, { city.value = it.take(40) }, "City")
        // Trimmed and lower-cased as typed, at most 24 characters; each change restarts the
        // availability check.
        Field(handle, { handle = it.trim().lowercase().take(24) }, "Profile name (@handle)")
        if (taken.value) ErrorText("@$handle is taken. Please try another.")
        // loading follows busy while the submit runs.
        PrimaryButton("Continue", Modifier.fillMaxWidth(), enabled = ready, loading = busy.value) {
            // Set before vm.run so the button shows loading at once; busy is handed to
            // onboardingSignupSubmit together with the form.
            busy.value = true
            vm.run(refreshAfter = true) {
                onboardingSignupSubmit(me, myAge0, locked, vm, myAgeCheck, couple, handle, myName, myGender, myAge, partnerAgeCheck, taken, partnerName, city, busy)
            }
        }
        SectionTitle("Did your partner give you a code?")
        // The field takes any text; the number keyboard is only a hint.
        Field(code, { code = it }, "Code from your partner", keyboardType = KeyboardType.Number)
        // The code is sent as typed.
        GhostButton("Join their couple profile", Modifier.fillMaxWidth()) { vm.run(refreshAfter = true) { joinCoupleSubmit(vm, code) } }
        LogOutButton(ChooseProfileLogout(vm))
    }
}

/** A draft couple profile: the partner is invited by phone or email, and the screen waits for them. */
@Composable
fun InvitePartnerScreen(vm: AppViewModel) {
    // Where the invite went, either an email or the last four digits of a phone number; null shows
    // the form.
    val sentTo = remember { mutableStateOf<String?>(null) }
    var contact by rememberSaveable { mutableStateOf("") }
    // PartnerForm is remembered, so its fields last as long as the screen.
    val partner = remember { PartnerForm() }
    LaunchedEffect(Unit) {
        // A pending invite found on the server shows as already sent; if the call fails, the form
        // shows.
        runCatching { vm.api.myProfile().pendingInvite }.getOrNull()?.let { sentTo.value = it.email ?: it.phoneLast4 }
        // The live channel runs only in MAIN: look again now and then, so that the couple profile
        // opens by itself when the partner accepts.
        while (true) {
            // The loop has no end of its own; it stops when the screen leaves composition and the
            // effect is cancelled.
            delay(3_000)
            vm.refresh()
        }
    }
    StageColumn("Invite your partner", "Your couple profile opens once your partner joins it from their own phone.") {
        if (sentTo.value != null) {
            // The sent view is built with the column's scope.
            InvitePartnerSentContent(sentTo)(this)
            // Clearing sentTo brings the form back.
            TextButton(onClick = { sentTo.value = null }) { Text("Send it again or to someone else", color = Liber.rose) }
        } else {
            Field(contact, { contact = it.take(120) }, "Partner's mobile number or email", keyboardType = KeyboardType.Email)
            // Null while the text is neither an email nor a valid number, which keeps the button
            // disabled.
            val to = contact.partnerContact()
            PrimaryButton("Send invite", Modifier.fillMaxWidth(), enabled = to != null) {
                // The button is enabled only while to is non-null. An email is shown whole, and a
                // number ending in 4321 is shown as "4321".
                vm.run(onOk = { sentTo.value = if ('@' in to!!) to else to.takeLast(4) }) { invitePartnerAction(vm, to!!) }
            }
        }
        Card {
            Text("My partner", fontWeight = FontWeight.Bold)
            PartnerFields(partner)
            // Enabled only when partner.complete holds; success only shows a toast.
            PrimaryButton("Save partner details", Modifier.fillMaxWidth(), partner.complete) { vm.run(onOk = { vm.setToast("Saved") }) { savePartnerDetails(vm, partner) } }
        }
        // refreshAfter = true, so the account is refreshed after leaving.
        TextButton(onClick = { vm.run(refreshAfter = true) { invitePartnerLeave(vm) } }) { Text("Leave this couple profile", color = Liber.danger) }
        LogOutButton(invitePartnerLogout(vm))
    }
}

/** The 18+ check: its state, and a selfie with an ID photo to send; test servers can approve at once. */
@Composable
fun VerifyScreen(vm: AppViewModel, onBack: (() -> Unit)? = null) {
    // The context is passed on for reading the chosen images during the upload.
    val ctx = LocalContext.current
    var info by remember { mutableStateOf<VerificationInfo?>(null) }
    // Each increment fetches the status again.
    var reload by remember { mutableIntStateOf(0) }
    // A failed fetch keeps the previous info; until one succeeds, neither a banner nor the pickers
    // show.
    LaunchedEffect(reload) { runCatching { vm.api.verificationStatus() }.onSuccess { info = it } }
    val selfie = remember { mutableStateOf<Uri?>(null) }
    val idPhoto = remember { mutableStateOf<Uri?>(null) }
    val sending = remember { mutableStateOf(false) }
    // A cancelled picker returns null and keeps the earlier choice.
    val pickSelfie = rememberLauncherForActivityResult(PickVisualMedia()) { it?.let { u -> selfie.value = u } }
    val pickId = rememberLauncherForActivityResult(PickVisualMedia()) { it?.let { u -> idPhoto.value = u } }
    // Both pickers ask for images only.
    val image = PickVisualMediaRequest(PickVisualMedia.ImageOnly)
    Column(Modifier.fillMaxSize()) {
        // The top bar shows only when a back action is given.
        onBack?.let { TopBar("18+ check", it) }
        StageColumn("Show that you are 18+", "A selfie and a photo of your ID. Only our team sees them, for this check.") {
            val status = info?.ageStatus
            // Any status other than these three shows no banner.
            when (status) {
                "VERIFIED" -> Banner("✓ You are verified as 18+", Liber.ok)
                "PENDING" -> Banner("We are checking your photos. You will hear from us soon.", Liber.warn)
                "REJECTED" -> Banner("Not approved" + (info?.last?.reason?.let { ": $it" } ?: "") + ". Please try again.", Liber.danger)
            }
            // The upload controls show for any known status except VERIFIED and PENDING, such as
            // REJECTED.
            if (status != null && status != "VERIFIED" && status != "PENDING") {
                GhostButton(if (selfie.value != null) "✓ Selfie chosen" else "Choose a selfie", Modifier.fillMaxWidth()) { pickSelfie.launch(image) }
                GhostButton(if (idPhoto.value != null) "✓ ID photo chosen" else "Choose a photo of your ID", Modifier.fillMaxWidth()) { pickId.launch(image) }
                // Both photos are required; sending drives the spinner.
                PrimaryButton("Send for checking", Modifier.fillMaxWidth(), enabled = selfie.value != null && idPhoto.value != null, loading = sending.value) {
                    // Set before the call; the flag is handed to onboardingVerifyUpload along with
                    // the two images.
                    sending.value = true
                    // On success reload is bumped, so the status is fetched again and the banner
                    // updates.
                    vm.run(refreshAfter = true, onOk = { reload++ }) { onboardingVerifyUpload(vm, ctx, selfie.value!!, idPhoto.value!!, sending) }
                }
                // The instant approval is offered only when testBuild(vm) holds.
                if (testBuild(vm)) TextButton(onClick = { vm.run(refreshAfter = true, onOk = { reload++ }) { onboardingVerifyMockComplete(vm) } }) {
                    Text("Approve at once (test server)", color = Liber.muted)
                }
            }
        }
    }
}
