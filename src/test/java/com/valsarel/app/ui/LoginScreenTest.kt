/*
 * Drives LoginScreen through each way of signing in against the test backend: SMS, WhatsApp and
 * email codes, a wrong code, a password, and Google through an account added to the shadow
 * AccountManager. Other tests cover a forged Google token refused at the API, a forgotten password
 * reset after a code login, and adding an email to an account that has none. codeLogin is the
 * shared code path: it reads the code that the test server shows after "Test code:" and types it,
 * optionally altered by a function. Addresses and phone numbers are built from System.nanoTime, so
 * each test signs up a new account.
 */
package com.valsarel.app.ui

import android.accounts.Account
import android.accounts.AccountManager
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.valsarel.app.createMainThreadComposeRule
import com.valsarel.app.AppViewModel
import com.valsarel.app.Backend
import com.valsarel.app.FreshChoreographerRule
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.Stage
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    /**
     * Order -1 makes this rule wrap the compose rule.
     */
    @get:Rule(order = -1) val fresh = FreshChoreographerRule()
    @get:Rule val rule = createMainThreadComposeRule()

    private fun email(name: String) = "$name.${System.nanoTime()}@example.com"

    /** Types [address] into [field], asks for a code with [button], and types [code] (by default the one the test server shows). */
    private fun codeLogin(field: String, address: String, button: String, code: (String) -> String = { it }) {
        // The field may not be composed yet, so the test waits for it before typing.
        rule.waitForText(field, substring = true)
        rule.onNodeWithText(field).performTextInput(address)
        rule.tap(button)
        rule.waitForText("Test code:", substring = true)
        // Takes the first Text entry of the node that shows the code, such as "Test code: 123456".
        val shown = rule.onNodeWithText("Test code:", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].first().text
        // Strips the prefix and passes the digits through the code function, which by default
        // returns them unchanged.
        rule.onNodeWithText("6-digit code").performTextInput(code(shown.removePrefix("Test code: ")))
        rule.tap("Continue")
    }

    /**
     * Builds a new view model, composes LoginScreen with it, and returns it so the test can check
     * the stage and the user it ends with.
     */
    private fun loginScreen(): AppViewModel = Backend.viewModel().also { vm -> rule.setContent { LoginScreen(vm) } }

    /** Logs a new Indian mobile number in with a code that [button] asks for. */
    private fun phoneLogin(button: String) {
        val vm = loginScreen()
        // "9" plus the last nine digits of nanoTime, padded with zeros, gives ten digits; for
        // example, a remainder of 12345 gives "9000012345".
        val phone = "9" + (System.nanoTime() % 1_000_000_000).toString().padStart(9, '0')
        codeLogin("Mobile number", phone, button)
        rule.waitFor { vm.stage == Stage.CHOOSE_PROFILE }
        // The signed-in user's number carries the +91 prefix.
        assertEquals("+91$phone", vm.me!!.phone)
    }

    @Test
    fun phoneCodeComesFromTheServerWhenThePhoneCannotCheck() = phoneLogin("Send code by SMS")

    @Test
    fun whatsappCode() = phoneLogin("Send code on WhatsApp")

    @Test
    fun emailCode() {
        val vm = loginScreen()
        val email = email("code")
        codeLogin("Email", email, "Send code to email")
        rule.waitFor { vm.stage == Stage.CHOOSE_PROFILE }
        assertEquals(email, vm.me!!.email)
    }

    @Test
    fun aWrongCodeIsRefusedWithTheServersMessage() {
        val vm = loginScreen()
        // The typed code always differs from the shown one: "000000" becomes "111111", and
        // anything else becomes "000000".
        codeLogin("Email", email("wrong"), "Send code to email") { if (it == "000000") "111111" else "000000" }
        rule.waitFor { vm.toast != null }
        assertEquals("That code is not right. Please check it and try again.", vm.toast)
        // After the refusal, the view model stays on the login stage.
        assertEquals(Stage.LOGIN, vm.stage)
    }

    @Test
    fun password() {
        val email = email("pw")
        // A separate signed-in view model creates the account and sets its password before the
        // login screen is shown.
        runBlocking { Backend.signedIn(email).api.setPassword("secret123", null) }
        val vm = loginScreen()
        rule.waitForText("Log in with a password", substring = true)
        rule.tap("Log in with a password")
        rule.onNodeWithText("Email (or old mobile number)").performTextInput(email)
        rule.onNodeWithText("Password").performTextInput("secret123")
        rule.tap("Log in")
        rule.waitFor { vm.stage == Stage.CHOOSE_PROFILE }
        assertEquals(email, vm.me!!.email)
    }

    @Test
    fun googleThroughTheAccountSheet() {
        val email = "g${System.nanoTime()}@gmail.com"
        // Adds an account of type "com.google" to the shadow AccountManager, and the Google
        // sign-in below ends as that email.
        shadowOf(AccountManager.get(ApplicationProvider.getApplicationContext())).addAccount(Account(email, "com.google"))
        val vm = loginScreen()
        rule.waitForText("Continue with Google", substring = true)
        rule.tap("Continue with Google")
        rule.waitFor { vm.stage == Stage.CHOOSE_PROFILE }
        assertEquals(email, vm.me!!.email)
    }

    @Test
    fun googleSignInTakesNoTokenButTheSheets() {
        // Well formed, but not signed by the account sheet's key.
        val forged = listOf("""{"alg":"HS256"}""", """{"iss":"https://accounts.google.com","email":"x@gmail.com","email_verified":true,"exp":9999999999}""", "sig")
            .joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }
        // The token above has three parts, each base64url-encoded without padding and joined by
        // dots. assertThrows returns the ApiException, whose code must be 401.
        val e = assertThrows(ApiException::class.java) { runBlocking { Backend.viewModel().api.googleLogin(forged) } }
        assertEquals(401, e.code)
    }

    @Test
    fun aForgottenPasswordIsSetAnewAfterACodeLogin() {
        val email = email("forgot")
        runBlocking { Backend.signedIn(email).api.setPassword("oldpass123", null) }
        val vm = Backend.viewModel()
        // Both are composed over the same view model, so the password prompt can appear over the
        // login screen after the code login.
        rule.setContent { Box { LoginScreen(vm); PasswordAfterLogin(vm) } }
        rule.waitForText("Log in with a password", substring = true)
        rule.tap("Log in with a password")
        rule.tap("Forgot your password?")
        // After "Forgot your password?", the same email code flow signs the user in.
        codeLogin("Email", email, "Send code to email")
        rule.waitForText("Set a new password", substring = true)
        rule.onNodeWithText("New password (8+, letters and numbers)").performTextInput("newpass456")
        rule.onNodeWithText("New password again").performTextInput("newpass456")
        rule.onNodeWithText("Save").performClick()
        rule.waitFor { vm.toast == "Password saved" }
        // Logs in with the new password; an exception here fails the test.
        runBlocking { vm.api.passwordLogin(email, "newpass456") }
    }

    @Test
    fun anAccountWithoutEmailAddsOneWhenAsked() {
        // A member created with a +917 phone number, built like the one in phoneLogin, and no
        // email.
        val vm = Backend.member("Neel", "MALE", "+917" + (System.nanoTime() % 1_000_000_000).toString().padStart(9, '0'))
        rule.setContent { AskForEmail(vm) }
        val email = email("added")
        rule.waitForText("Add your email", substring = true)
        rule.onNodeWithText("Email address").performTextInput(email)
        rule.onNodeWithText("Send code").performClick()
        rule.waitForText("Enter the 6-digit code", substring = true)
        // Backend.codeSentTo gives the code sent to the address; it is not read from the screen.
        rule.onNodeWithText("6-digit code").performTextInput(Backend.codeSentTo(email))
        rule.onNodeWithText("Save").performClick()
        // Passes once the view model's user carries the added email.
        rule.waitFor { vm.me?.email == email }
    }
}
