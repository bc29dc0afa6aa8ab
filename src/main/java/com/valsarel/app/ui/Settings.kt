/*
 * Builds the settings screen as one scrolling column of sections, each drawn by its own
 * composable. Account-wide choices are sent through the view model's api, and each reply is handed
 * to updateMe. Phone-only choices write AppLock, LiteMode and Sounds directly and mirror the new
 * value in local Compose state, so the rows redraw. The contacts row asks for READ_CONTACTS and
 * passes the answer to a remembered callback. Given a grant, handleResult hashes the phone's
 * numbers on an IO thread and uploads only the hashes, while a busy flag turns the row's taps away
 * until the upload ends.
 */
package com.valsarel.app.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.valsarel.app.AppLock
import com.valsarel.app.AppViewModel
import com.valsarel.app.BuildConfig
import com.valsarel.app.LiteMode
import com.valsarel.app.Sounds
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.ContactsStatus
import com.valsarel.app.data.Validate
import com.valsarel.app.ui.theme.Liber
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Settings: account, privacy, this phone's app settings, and leaving. */
@Composable
fun SettingsScreen(vm: AppViewModel, back: () -> Unit, open: (Route) -> Unit) {
    // The context is needed for quick exit, and the safe cast hands over null when the context is
    // not an Activity.
    val ctx = LocalContext.current
    Column(Modifier.fillMaxSize()) {
        TopBar("Settings", back)
        Column(Modifier.fillMaxSize().background(Liber.surface).verticalScroll(rememberScrollState())) {
            SectionTitle("Account")
            PasswordSettings(vm)
            EmailSettings(vm)
            SectionGap()
            SectionTitle("Privacy")
            PrivacySettings(vm)
            ContactsSettings(vm)
            SectionGap()
            SectionTitle("This phone")
            PhoneSettings()
            // The row only increments the view model's counter and does nothing else here.
            SettingsRow("🔄", "Check for updates", "You have Vyorify ${BuildConfig.VERSION_NAME}") { vm.updateCheckTick++ }
            SectionGap()
            SettingsRow("🏃", "Quick exit", "Log out and close Vyorify at once") { vm.quickExit(ctx as? Activity) }
            SettingsRow("🚪", "Log out", "You can log in again any time") { vm.logout() }
            DeleteAccount(vm)
        }
    }
}

/** A setting that is on or off; [preview] adds a ▶ that plays it. */
@Composable
private fun SwitchRow(title: String, subtitle: String?, checked: Boolean, enabled: Boolean = true, preview: (() -> Unit)? = null, onChange: (Boolean) -> Unit) =
    Row(
        Modifier.fillMaxWidth().toggleable(checked, enabled, Role.Switch, onChange).padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the texts all the width that is left, which pushes the preview button and
        // the switch to the row's end.
        Column(Modifier.weight(1f)) {
            Text(title, color = Liber.text, style = MaterialTheme.typography.bodyLarge)
            subtitle?.let { Text(it, color = Liber.muted, style = MaterialTheme.typography.bodySmall) }
        }
        // The preview button takes its own clicks, so playing a sound does not flip the switch.
        if (preview != null) TextButton(onClick = preview) { Text("▶", color = Liber.rose) }
        // The switch gets no change callback because the toggleable row handles every click, so a
        // tap anywhere on the row toggles it.
        Switch(checked, null, enabled = enabled, colors = SwitchDefaults.colors(checkedTrackColor = Liber.rose))
    }

/** A titled row of chips for one choice. */
@Composable
private fun ChoiceRow(title: String, subtitle: String, content: @Composable () -> Unit) =
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, color = Liber.text, style = MaterialTheme.typography.bodyLarge)
        Text(subtitle, color = Liber.muted, style = MaterialTheme.typography.bodySmall)
        // The chips go inside a ChipRow, so they flow under the title and subtitle.
        ChipRow { content() }
    }

/** Online state, and how faces are pixelated and darkened: never below the floors the server sends. */
@Composable
private fun PrivacySettings(vm: AppViewModel) {
    // Without a signed-in profile the section draws nothing at all.
    val me = vm.me ?: return
    SwitchRow("Show me online", "Others see when you are active, and you appear among who viewed them", me.showOnline) {
        vm.run { vm.updateMe(vm.api.settings(it)) }
    }
    val levels = listOf("LIGHT" to "Light", "MEDIUM" to "Medium", "STRONG" to "Strong")
    // The server's minimum level decides how many entries are dropped. MEDIUM gives index 1, so
    // only Medium and Strong are offered. An unknown value gives -1, which is raised to 0, so all
    // three are offered.
    val floor = levels.indexOfFirst { it.first == me.faceMinPixelLevel }.coerceAtLeast(0)
    ChoiceRow("Face pixel level", "How strongly faces are pixelated in your photos, videos and calls") {
        levels.drop(floor).forEach { (level, label) -> Chip(label, me.pixelLevel == level, onClick = { vm.run { vm.updateMe(vm.api.pixelLevel(level)) } }) }
    }
    // The steps are 0, 20, 40, 60, 80 and 100. Only those at or above the server's minimum are
    // offered: a minimum of 30 leaves 40 through 100.
    ChoiceRow("Face darkness", "How much faces are darkened on top of the pixels") {
        (0..100 step 20).filter { it >= me.faceMinDarkness }.forEach { p ->
            Chip("$p %", me.faceDarkness == p, onClick = { vm.run { vm.updateMe(vm.api.faceDarkness(p)) } })
        }
    }
}

/** Hiding me from the people whose numbers are in this phone's contacts (only hashes of the numbers leave the phone). */
@Composable
private fun ContactsSettings(vm: AppViewModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf<ContactsStatus?>(null) }
    val busy = remember { mutableStateOf(false) }
    // This runs once when the row enters composition. Any failure leaves the status null, which
    // the row shows as zero hidden contacts.
    LaunchedEffect(Unit) { status.value = runCatching { vm.api.contactsStatus() }.getOrNull() }
    // The callback is remembered, so the launcher keeps one instance across recompositions.
    val onResult = remember { SocialResultCallback(vm, scope, ctx, status, busy) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { onResult(it) }
    // A missing status counts as zero, which hides the clear button and shows the default
    // subtitle.
    val hidden = status.value?.hiddenContacts ?: 0
    // The subtitle checks busy first, so "Reading" wins even when contacts are already hidden.
    // While busy, the click does not launch the permission request again.
    SettingsRow("📇", "Hide me from my phone contacts",
        when {
            busy.value -> "Reading your contacts…"
            hidden > 0 -> "Hidden from $hidden contacts – tap to update"
            else -> "People whose numbers are in your phone won't be suggested you"
        },
    ) { if (!busy.value) ask.launch(Manifest.permission.READ_CONTACTS) }
    // The clear button appears only while some contacts are hidden, and the server's reply
    // replaces the status.
    if (hidden > 0) TextButton(onClick = { vm.run { status.value = vm.api.clearContacts() } }, Modifier.padding(start = 48.dp)) {
        Text("Stop hiding me from my contacts", color = Liber.danger, style = MaterialTheme.typography.labelMedium)
    }
}

/** Once the contacts permission is answered: sends the hashes of the contacts' numbers, and shows how many are hidden. */
internal fun handleResult(vm: AppViewModel, scope: CoroutineScope, ctx: Context, status: MutableState<ContactsStatus?>, busy: MutableState<Boolean>, granted: Boolean) {
    // A refusal only shows a toast and leaves busy untouched.
    if (!granted) {
        vm.setToast("Allow access to your contacts to hide you from them")
        return
    }
    // Busy is set before the coroutine starts, so the row shows the reading text and ignores taps
    // at once.
    busy.value = true
    scope.launch {
        try {
            // The server's reply replaces the status, which updates the hidden count shown in the
            // row.
            status.value = vm.api.setContacts(contactHashes(ctx))
        } catch (e: ApiException) {
            // A failing ApiException is shown as a toast, and the earlier status is kept.
            vm.setToast(e.message)
        } finally {
            // The finally block clears busy on success and on failure alike.
            busy.value = false
        }
    }
}

/** SHA-256 (hex) of each mobile number in the phone's contacts, in its E.164 form. */
private suspend fun contactHashes(ctx: Context): List<String> = withContext(Dispatchers.IO) {
    // A set drops duplicates, so a number saved under two contacts is hashed and sent once.
    val numbers = mutableSetOf<String>()
    // If the query returns null, nothing is read and an empty list is sent. Numbers that
    // Validate.phone turns into null are skipped.
    ctx.contentResolver.query(Phone.CONTENT_URI, arrayOf(Phone.NUMBER), null, null, null)?.use { c ->
        while (c.moveToNext()) c.getString(0)?.let(Validate::phone)?.let(numbers::add)
    }
    // Each byte becomes two lowercase hex digits, so each SHA-256 hash is a 64-character string.
    numbers.map { n -> MessageDigest.getInstance("SHA-256").digest(n.toByteArray()).joinToString("") { "%02x".format(it) } }
}

/** The app lock, lite mode and the sounds: kept on this phone. */
@Composable
private fun PhoneSettings() {
    val ctx = LocalContext.current
    // Whether a lock can be set is checked once, when the row enters composition.
    val canLock = remember { AppLock.available(ctx) }
    var locked by remember { mutableStateOf(AppLock.enabled) }
    // When no lock is possible, the switch stays enabled while the lock is on, so it can still be
    // turned off but not on.
    SwitchRow("App lock", if (canLock) "Your fingerprint, face or PIN opens Vyorify" else "Set a screen lock on this phone first", locked, enabled = canLock || locked) {
        // The value is stored in AppLock and mirrored in local state, so the switch redraws with
        // it.
        AppLock.enabled = it
        locked = it
    }
    var lite by remember { mutableStateOf(LiteMode.choice) }
    ChoiceRow("Lite mode", "Saves memory and data; Auto turns it on for phones with little memory") {
        listOf(LiteMode.AUTO to "Auto", LiteMode.ON to "On", LiteMode.OFF to "Off").forEach { (choice, label) ->
            Chip(label, lite == choice, onClick = { LiteMode.choice = choice; lite = choice })
        }
    }
    // Each entry holds a title, a preview tone key and the property behind it. Vibrate has no
    // tone, so its row gets no ▶ button.
    for ((title, tone, flag) in listOf(
        Triple("Message sound", "message", Sounds::messageTone),
        Triple("Notification sound", "notification", Sounds::notificationTone),
        Triple("Sent sound", "sent", Sounds::sentTone),
        Triple("Vibrate", null, Sounds::vibrate),
    )) {
        // The state is keyed by title, so each row starts from its own property's current value.
        var on by remember(title) { mutableStateOf(flag.get()) }
        SwitchRow(title, null, on, preview = tone?.let { { Sounds.preview(it) } }) { flag.set(it); on = it }
    }
}

/** Deleting the account, once DELETE is typed. */
@Composable
private fun DeleteAccount(vm: AppViewModel) {
    val asking = remember { mutableStateOf(false) }
    val typed = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Opening the dialog clears any text typed earlier.
    SettingsRow("🗑", "Delete account", "Your account and profile go for good") { typed.value = ""; asking.value = true }
    // While the dialog is not requested, only the row is drawn.
    if (!asking.value) return
    // While a deletion is busy, dismissing the dialog and Cancel are both blocked.
    AlertDialog(
        onDismissRequest = { if (!busy.value) asking.value = false },
        title = { Text("Delete your account?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("This can't be undone. Type DELETE to confirm.", color = Liber.muted)
                // The input is trimmed as it is typed, so leading and trailing spaces do not
                // count.
                Field(typed.value, { typed.value = it.trim() }, "Type DELETE")
            }
        },
        confirmButton = { DeleteAccountButtonContent(vm, busy, asking, typed)() },
        dismissButton = { TextButton(onClick = { asking.value = false }, enabled = !busy.value) { Text("Cancel", color = Liber.muted) } },
    )
}
