/*
 * Signs the user in through whichever methods the server reports: LoginScreen first loads
 * LoginMethods, then shows one button per method. A code request, through serverCode or
 * phoneStartCheck, makes sentTo non-empty, and that switches the screen to the code step.
 * verifyCode then checks the typed code and passes the token to vm.loggedIn. The MutableStates
 * remembered in LoginScreen (firebaseId, sentTo, busy, otp, viaEmail, devOtp) are shared with
 * these suspend functions. `send` sets busy before each request, and each request clears it in its
 * finally block.
 */
package com.valsarel.app.ui

import android.app.Activity
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import com.valsarel.app.AppViewModel
import com.valsarel.app.BuildConfig
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.LoginMethods
import com.valsarel.app.data.OtpRequestResult
import com.valsarel.app.data.PhoneOtp
import com.valsarel.app.data.Validate
import com.valsarel.app.ui.theme.Liber
import kotlinx.coroutines.launch

/** A build that talks to another server than the built-in one (a test or local backend). */
fun testBuild(vm: AppViewModel): Boolean = vm.session.apiBase != BuildConfig.DEFAULT_API

/**
 * The server sends the code to [p] (by SMS unless [request] says otherwise) and the code step opens;
 * a test server also hands the code back in devOtp, which the step shows.
 */
suspend fun serverCode(
    vm: AppViewModel,
    sentTo: MutableState<String>,
    busy: MutableState<Boolean>,
    otp: MutableState<String>,
    firebaseId: MutableState<String>,
    viaEmail: MutableState<Boolean>,
    devOtp: MutableState<String>,
    p: String,
    request: suspend (String) -> OtpRequestResult = vm.api::requestOtp,
) {
    // Only an ApiException becomes a toast; any other exception leaves the coroutine, though
    // finally still clears busy.
    try {
        val r = request(p)
        // An empty firebaseId makes verifyCode use the server path, even if an earlier SMS attempt
        // had set it.
        firebaseId.value = ""
        viaEmail.value = '@' in p
        otp.value = ""
        // A null devOtp becomes "", which hides the test-code line on the code step.
        devOtp.value = r.devOtp ?: ""
        // A non-empty sentTo is what moves LoginScreen to the code step; the code fields are reset
        // first, so that step opens with an empty code.
        sentTo.value = p
        r.message?.let { vm.setToast(it) }
    } catch (e: ApiException) {
        // On failure sentTo is left unchanged, so the screen stays on the choice step.
        vm.setToast(e.message)
    } finally {
        // busy was set by LoginScreen's send; clearing it here re-enables the buttons after
        // success or failure alike.
        busy.value = false
    }
}

/** Checks the typed code with whoever sent it (Firebase for its SMS, else the server) and signs in. */
private suspend fun verifyCode(vm: AppViewModel, firebaseId: String, sentTo: String, viaEmail: Boolean, otp: String, busy: MutableState<Boolean>) {
    try {
        // A non-empty firebaseId wins over viaEmail; for example, firebaseId "" with viaEmail true
        // calls verifyEmailOtp(sentTo, otp).
        val login = when {
            firebaseId.isNotEmpty() -> vm.api.phoneLogin(PhoneOtp.confirm(firebaseId, otp))
            viaEmail -> vm.api.verifyEmailOtp(sentTo, otp)
            else -> vm.api.verifyOtp(sentTo, otp)
        }
        // Reached only if the chosen verify call returned without throwing.
        vm.loggedIn(login.token)
    } catch (e: Exception) {
        // Firebase's own failures come as other exceptions than the server's.
        vm.setToast(e.message ?: "Could not confirm the code")
    } finally {
        // Runs on success and failure, undoing the busy flag that send set.
        busy.value = false
    }
}

/** Log in or sign up with the ways the server offers: Google, a code by SMS, WhatsApp or email, or a password. */
@Composable
fun LoginScreen(vm: AppViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // null means the methods are still loading, and the screen shows a spinner.
    var methods by remember { mutableStateOf<LoginMethods?>(null) }
    LaunchedEffect(Unit) {
        // On failure the default LoginMethods() is used, so the spinner still gives way to the
        // choice step.
        methods = try { vm.api.loginMethods() } catch (e: ApiException) { vm.setToast(e.message); LoginMethods() }
    }
    // These states use plain remember, unlike phone and email, so a recreated screen starts again
    // at the choice step.
    val firebaseId = remember { mutableStateOf("") }
    val sentTo = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val otp = remember { mutableStateOf("") }
    val viaEmail = remember { mutableStateOf(false) }
    val devOtp = remember { mutableStateOf("") }
    var usePassword by remember { mutableStateOf(false) }
    var phone by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    // Every button starts a request; busy stops a second one until it ends.
    val send: (suspend () -> Unit) -> Unit = { block -> busy.value = true; scope.launch { block() } }

    // The branch order matters: loading comes first, then the password form, then the code step,
    // and the method choice comes last.
    StageColumn("Welcome to Vyorify", "Log in, or create your account in a minute.") {
        val m = methods
        when {
            m == null -> CircularProgressIndicator(color = Liber.rose)
            usePassword -> PasswordLogin(vm) { usePassword = false }
            sentTo.value.isNotEmpty() -> {
                Text("Enter the 6-digit code we sent to ${sentTo.value}")
                if (devOtp.value.isNotEmpty()) Text("Test code: ${devOtp.value}", color = Liber.muted, style = MaterialTheme.typography.bodySmall)
                // Input is reduced to its first six digits: "12-34 5678" becomes "123456".
                Field(otp.value, { otp.value = it.filter(Char::isDigit).take(6) }, "6-digit code", keyboardType = KeyboardType.NumberPassword)
                // Continue is enabled only at exactly six digits.
                PrimaryButton("Continue", Modifier.fillMaxWidth(), enabled = otp.value.length == 6, loading = busy.value) {
                    send { verifyCode(vm, firebaseId.value, sentTo.value, viaEmail.value, otp.value, busy) }
                }
                // Clearing sentTo goes back to the choice step; viaEmail is left set and only
                // picks the label.
                TextButton(onClick = { sentTo.value = ""; otp.value = ""; devOtp.value = "" }) { ChangeLabel(viaEmail.value) }
            }
            else -> {
                if (m.google) GhostButton("Continue with Google", Modifier.fillMaxWidth()) {
                    // The Google button has no enabled flag, so it checks busy itself before
                    // starting.
                    if (!busy.value) send { signInWithGoogle(context, vm, busy) }
                }
                if (m.sms || m.whatsapp) {
                    Field(phone, { phone = it.take(16) }, "Mobile number", keyboardType = KeyboardType.Phone)
                    // A null result disables both send buttons, which is what keeps the p!! in
                    // their clicks from failing.
                    val p = Validate.phone(phone)
                    if (m.sms) PrimaryButton("Send code by SMS", Modifier.fillMaxWidth(), enabled = p != null, loading = busy.value) {
                        // A context that is not an Activity is passed as null.
                        send { phoneStartCheck(context as? Activity, p!!, vm, testBuild(vm), firebaseId, sentTo, busy, otp, viaEmail, devOtp) }
                    }
                    if (m.whatsapp) PrimaryButton("Send code on WhatsApp", Modifier.fillMaxWidth(), enabled = p != null, loading = busy.value) {
                        send { serverCode(vm, sentTo, busy, otp, firebaseId, viaEmail, devOtp, p!!, vm.api::whatsappOtp) }
                    }
                }
                if (m.email) {
                    // The email is trimmed and capped at 120 characters; the button only checks
                    // for an '@', and the address is lowercased when sent.
                    Field(email, { email = it.trim().take(120) }, "Email", keyboardType = KeyboardType.Email)
                    PrimaryButton("Send code to email", Modifier.fillMaxWidth(), enabled = '@' in email, loading = busy.value) {
                        send { serverCode(vm, sentTo, busy, otp, firebaseId, viaEmail, devOtp, email.lowercase(), vm.api::emailOtp) }
                    }
                }
                // Switches to PasswordLogin, whose callback clears usePassword to return here.
                TextButton(onClick = { usePassword = true }) { Text("Log in with a password", color = Liber.rose) }
            }
        }
    }
}
