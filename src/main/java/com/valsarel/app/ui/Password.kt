/*
 * Builds the Compose screens for password and email sign-in: a password login form, a dialog that
 * sets, changes or resets a password, a flow that removes a password, and a dialog that adds or
 * changes the account email using a 6-digit code. The dialogs keep their inputs in MutableState
 * holders and pass the holders themselves, not their values, to the view-model work. That lets the
 * work read the inputs and write busy flags, errors and sent addresses back into the UI. A private
 * SharedPreferences file links the screens: the forgot-password button stores a flag that
 * PasswordAfterLogin later reads, and AskForEmail stores a time before which it stays hidden.
 */
package com.valsarel.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.Composable
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.Stage
import com.valsarel.app.data.Validate
import com.valsarel.app.ui.theme.Liber

/**
 * Name of the preferences file that holds both the forgot-password flag and the email reminder
 * time.
 */
private const val PREFS = "password"
/**
 * Key of the boolean that "Forgot your password?" sets and that PasswordAfterLogin removes when
 * its dialog closes.
 */
private const val AFTER_LOGIN = "setAfterLogin"

/**
 * Opens the same private file on every call; callers write with apply(), which updates memory at
 * once and saves to disk in the background.
 */
private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

/** Why a new password is not acceptable, or null when it is. */
fun passwordProblem(p: String): String? = when {
    // Checked first, so a short password reports only its length: "abc1" gets this message even
    // though it mixes letters and digits.
    p.length < 8 -> "Use at least 8 characters"
    // Needs at least one letter and one digit anywhere in the text, so "abcdefgh" fails and
    // "abcdefg1" passes. isLetter and isDigit follow Unicode, so non-Latin letters also count.
    !p.any { it.isLetter() } || !p.any { it.isDigit() } -> "Use letters and numbers"
    else -> null
}

/** A password box with a show/hide toggle. */
@Composable
fun PasswordField(value: String, onChange: (String) -> Unit, label: String) {
    // Uses plain remember, so visibility goes back to hidden whenever the field leaves
    // composition.
    var show by remember { mutableStateOf(false) }
    // Input longer than 200 characters is cut before it reaches onChange, so the caller's state
    // never holds more than 200.
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(it.take(200)) },
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        shape = RoundedCornerShape(10.dp),
        visualTransformation = if (show) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        trailingIcon = {
            TextButton(onClick = { show = !show }) {
                Text(
                    if (show) "Hide" else "Show",
                    color = if (show) Liber.rose else Liber.muted,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        },
        colors = fieldColors(),
    )
}

/** Log in with email — or an old mobile number — and a password. */
@Composable
fun PasswordLogin(vm: AppViewModel, onUseCode: () -> Unit) {
    val ctx = LocalContext.current
    // rememberSaveable keeps the identifier when the activity is recreated; the password below
    // uses plain remember and is not saved.
    var identifier by rememberSaveable { mutableStateOf("") }
    // The holders are kept so that PasswordLoginAction receives them and can read or write the
    // password and busy values directly.
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState

    // A non-null result marks the text as a usable mobile number, and that result is the form that
    // gets sent.
    val phone = Validate.phone(identifier)
    // Any '@' makes the text count as an email, even "a@", and that enables the button; email
    // takes priority over phone when both match.
    val isEmail = identifier.contains('@')
    val hasIdentifier = isEmail || phone != null

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Each keystroke is trimmed and capped at 120 characters, so leading and trailing spaces
        // never stay in the field.
        Field(
            identifier, { identifier = it.trim().take(120) },
            "Email (or old mobile number)",
            keyboardType = KeyboardType.Email,
        )
        PasswordField(password, { password = it }, "Password")
        // Enabled only with an email or valid number and a non-empty password; the strength rules
        // are not applied at login.
        PrimaryButton(
            "Log in",
            enabled = hasIdentifier && password.isNotEmpty(),
            loading = busy,
            onClick = {
                busy = true
                // Emails are sent lower-case; a mobile number is normalised when it is valid.
                val address = when {
                    isEmail -> identifier.lowercase()
                    phone != null -> phone
                    else -> identifier
                }
                vm.run { PasswordLoginAction(vm, address, passwordState, busyState).run() }
            },
        )
        // Stores the flag before leaving, so PasswordAfterLogin can ask for a new password after
        // the user logs in with a code or Google.
        TextButton(onClick = {
            // Ask for a new password once the user has logged in some other way.
            prefs(ctx).edit().putBoolean(AFTER_LOGIN, true).apply()
            vm.setToast("Log in with an SMS code, Google or email code – then set a new password.")
            onUseCode()
        }) {
            Text("Forgot your password?", color = Liber.rose,
                style = MaterialTheme.typography.labelMedium)
        }
        // Goes to the same place as the forgot link but does not set the flag, so no new-password
        // prompt follows.
        TextButton(onClick = onUseCode) {
            Text("Use a code instead", color = Liber.muted,
                style = MaterialTheme.typography.labelMedium)
        }
    }
}

/** Set (or change) the password, from Settings or after a forgotten password. */
@Composable
fun SetPasswordDialog(
    vm: AppViewModel,
    title: String,
    needCurrent: Boolean,
    onClose: () -> Unit,
) {
    // Each input has its own holder so that requestPasswordCode and submitPassword can read or
    // reset it; newPasswordAgain stays local and is only compared here.
    val currentState = remember { mutableStateOf("") }
    var current by currentState
    val newPasswordState = remember { mutableStateOf("") }
    var newPassword by newPasswordState
    var newPasswordAgain by remember { mutableStateOf("") }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Null until a reset code is requested; once it is non-null, the dialog switches from
    // current-password mode to code mode.
    val sentToState = remember { mutableStateOf<String?>(null) }
    val sentTo by sentToState
    val codeState = remember { mutableStateOf("") }
    var code by codeState

    // Tapping outside or pressing back is ignored while a request runs, so the dialog cannot close
    // mid-save.
    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "Log in with your email + this password. Google and email codes keep working too.",
                    style = MaterialTheme.typography.bodySmall, color = Liber.muted,
                )
                // The current password is asked for only when one exists and no code has been
                // sent; sentToState is handed to requestPasswordCode below.
                if (needCurrent && sentTo == null) {
                    PasswordField(current, { current = it }, "Current password")
                    // Clears any old error and marks the dialog busy before the request; onOk
                    // clears busy when it finishes.
                    TextButton(
                        onClick = {
                            busy = true; error = null
                            vm.run(onOk = { busy = false }) { requestPasswordCode(vm, sentToState, busyState, errorState) }
                        },
                        enabled = !busy,
                    ) {
                        Text("Forgot it? Email me a reset code",
                            color = Liber.muted, style = MaterialTheme.typography.labelMedium)
                    }
                }
                if (sentTo != null) {
                    Text("Enter the 6-digit code we sent to $sentTo (check Spam too).",
                        style = MaterialTheme.typography.bodySmall)
                    // Drops non-digits and keeps at most 6, so "12a345 7" becomes "123457".
                    Field(code, { code = it.filter(Char::isDigit).take(6) }, "6-digit code",
                        keyboardType = KeyboardType.NumberPassword)
                }
                PasswordField(newPassword, { newPassword = it }, "New password (8+, letters and numbers)")
                PasswordField(newPasswordAgain, { newPasswordAgain = it }, "New password again")
                error?.let { Text(it, color = Liber.danger, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy,
                onClick = {
                    error = passwordProblem(newPassword)
                        ?: if (newPassword != newPasswordAgain) "The two passwords are not the same"
                        else if (sentTo != null && code.length != 6) "Enter the 6-digit code"
                        else null
                    if (error != null) return@TextButton
                    busy = true
                    vm.run(onOk = {
                        busy = false
                        vm.setToast("Password saved")
                        vm.refresh()
                        onClose()
                    }) {
                        // Reached only after the local checks pass, in order: strength, then
                        // match, then code length. For example, "abc12345" against "abc1234" stops
                        // at "The two passwords are not the same".
                        submitPassword(vm, sentToState, codeState, newPasswordState, currentState, needCurrent, busyState, errorState)
                    }
                },
            ) { Text("Save") }
        },
        dismissButton = { SetPasswordCloseButton(onClose, busyState) },
    )
}

/** Settings row that opens the dialog. A member can also remove their password. */
@Composable
fun PasswordSettings(vm: AppViewModel) {
    var open by remember { mutableStateOf(false) }
    var confirmRemove by remember { mutableStateOf(false) }
    // A missing profile counts as having no password.
    val has = vm.me?.hasPassword == true
    SettingsRow("🔑",
        if (has) "Change password" else "Set a password",
        if (has) "Log in with your email + password" else "Optional – log in with your email + password",
    ) { open = true }
    // Removal is offered only when a password exists and the role is exactly "MEMBER".
    if (has && vm.me?.role == "MEMBER") {
        TextButton(onClick = { confirmRemove = true }) {
            Text("Remove password", color = Liber.danger,
                style = MaterialTheme.typography.labelMedium)
        }
    }
    // needCurrent follows has, so changing a password shows the current-password field and setting
    // a first one does not.
    if (open) SetPasswordDialog(
        vm,
        title = if (has) "Change password" else "Set a password",
        needCurrent = has,
        onClose = { open = false },
    )
    if (confirmRemove) {
        // Remembered inside the if, so the typed password is dropped when the dialog closes and
        // reopening starts empty.
        val current = remember { mutableStateOf("") }
        // On success, onOk closes this dialog, shows a toast and refreshes; the current-password
        // holder goes to PasswordRemoveAction.
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            title = { Text("Remove your password?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("You will log in with SMS / Google / email codes only.",
                        color = Liber.muted)
                    PasswordField(current.value, { current.value = it }, "Current password")
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    vm.run(onOk = {
                        confirmRemove = false
                        vm.setToast("Password removed")
                        vm.refresh()
                    }) { PasswordRemoveAction(vm, current).run() }
                }) { Text("Remove", color = Liber.danger) }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemove = false }) {
                    Text("Cancel", color = Liber.muted)
                }
            },
        )
    }
}

/** After a "forgot password" login some other way, asks once for a new password. */
@Composable
fun PasswordAfterLogin(vm: AppViewModel) {
    val ctx = LocalContext.current
    val me = vm.me
    // Keyed on the user id, so the flag is read again from preferences when a different account
    // becomes current.
    val open = remember(me?.id) { mutableStateOf(prefs(ctx).getBoolean(AFTER_LOGIN, false)) }
    // Shows nothing without the flag, without a loaded user, or while the login stage is on
    // screen.
    if (!open.value || me == null || vm.stage == Stage.LOGIN) return
    // Confirming, skipping, or going back all leave the dialog behind.
    SetPasswordDialog(vm, "Set a new password", needCurrent = false) {
        // Removing the key makes the prompt one-time across launches; clearing open hides it right
        // away.
        prefs(ctx).edit().remove(AFTER_LOGIN).apply()
        open.value = false
    }
}

/** Email, added or changed, confirmed with a 6-digit code. */
@Composable
fun EmailDialog(vm: AppViewModel, onClose: () -> Unit) {
    // Starts from the account's current email, or from an empty string when there is none.
    val emailState = remember { mutableStateOf(vm.me?.email ?: "") }
    var email by emailState
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    // False while the address is being edited; once it is true, the code field replaces the
    // address field. EmailDialogContent receives this holder with the others.
    val sentState = remember { mutableStateOf(false) }
    val sent by sentState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    val formOk = email.trim().matches(Regex("^[^@\\s]+@[^@\\s]+\\.[a-zA-Z]{2,}$"))

    // The title checks the stored email, not the typed one, so editing does not change it.
    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        title = { Text(if (vm.me?.email == null) "Add your email" else "Change email") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "You log in with this email (or Google with the same Gmail). " +
                        "Mobile login is only for old accounts.",
                    style = MaterialTheme.typography.bodySmall, color = Liber.muted,
                )
                if (!sent) {
                    Field(email, { email = it.trim().take(120) }, "Email address",
                        keyboardType = KeyboardType.Email)
                } else {
                    Text("Enter the 6-digit code we sent to ${email.trim()}. Check Spam too.")
                    Field(code, { code = it.filter(Char::isDigit).take(6) }, "6-digit code",
                        keyboardType = KeyboardType.NumberPassword)
                }
                error?.let { Text(it, color = Liber.danger, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = { EmailDialogContent(formOk, vm, onClose, busyState, sentState, codeState, errorState, emailState).Content() },
        dismissButton = {
            TextButton(onClick = onClose, enabled = !busy) { Text("Cancel", color = Liber.muted) }
        },
    )
}

/** Settings row that opens it. */
@Composable
fun EmailSettings(vm: AppViewModel) {
    var open by remember { mutableStateOf(false) }
    // With no email, the row reads "Add your email" and explains why one is needed; otherwise it
    // shows the address.
    SettingsRow("✉", if (vm.me?.email == null) "Add your email" else "Email",
        vm.me?.email ?: "Needed to log in with email or a password") { open = true }
    if (open) EmailDialog(vm) { open = false }
}

/** Asks an account without an email for one; closing it puts the question off for a day. */
@Composable
fun AskForEmail(vm: AppViewModel) {
    val ctx = LocalContext.current
    val me = vm.me ?: return
    // Runs only on the main stage and only for accounts that have no email.
    if (vm.stage != Stage.MAIN || me.email != null) return
    // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
    val dayMs = 24 * 60 * 60 * 1000L
    val show = remember {
        // A missing key reads as 0, so the first check shows the dialog; after a close, it stays
        // hidden until the clock passes the stored time. This is worked out once each time the
        // composable enters composition.
        mutableStateOf(prefs(ctx).getLong("emailLater", 0) < System.currentTimeMillis())
    }
    if (!show.value) return
    EmailDialog(vm) {
        // Any close, even after saving an email, moves the next prompt a day ahead: closing at
        // time T stores T + 86,400,000.
        prefs(ctx).edit().putLong("emailLater", System.currentTimeMillis() + dayMs).apply()
        show.value = false
    }
}
