/*
 * Drives the Settings screen under Robolectric against the test backend, one member per test. Each
 * test starts from settings(), which can first give the member a password through the API, then
 * composes the screen and waits until it has loaded. The test then taps through the screen with
 * tap, chip and type. It checks the outcome on the view model (toast, me, stage), on process-wide
 * objects (AppLock, LiteMode, Sounds), or by calling the API directly. The contacts test also
 * registers a fake contacts provider and grants the permission before the screen starts.
 */
package com.valsarel.app.ui

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.valsarel.app.AppLock
import com.valsarel.app.AppViewModel
import com.valsarel.app.Backend
import com.valsarel.app.FreshChoreographerRule
import com.valsarel.app.LiteMode
import com.valsarel.app.Sounds
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.Stage
import com.valsarel.app.mainThreadEffects
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Order -1 makes this the outer rule, so it is applied before the compose rule starts and is
     * finished after it.
     */
    @get:Rule(order = -1) val fresh = FreshChoreographerRule()
    /**
     * The rule hosts a real ComponentActivity, which lets quickExit check isFinishing on it.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = mainThreadEffects { createAndroidComposeRule<ComponentActivity>(it) }

    /** A member, with a password when [password] is given, on the Settings screen. */
    private fun settings(password: String? = null): AppViewModel = Backend.member("Tara").also { vm ->
        if (password != null) {
            // The password is set through the API, not the screen. After refresh() the test awaits
            // hasPassword, so the screen opens with the change and remove options instead of "Set
            // a password".
            runBlocking { vm.api.setPassword(password, null) }
            vm.refresh()
            Backend.await { vm.me!!.hasPassword }
        }
        // UpdateCheck is composed beside the screen so "Check for updates" has its checker
        // present; the two lambdas passed to SettingsScreen do nothing here.
        rule.setContent { Box { SettingsScreen(vm, {}, {}); UpdateCheck(vm) } }
        // "Log out" showing is taken as the sign that the member's settings have loaded.
        rule.waitForText("Log out", substring = true)
    }

    /**
     * Finds the field by its label text; onNodeWithText throws unless exactly one node matches.
     */
    private fun type(field: String, text: String) = rule.onNodeWithText(field).performTextInput(text)

    /** Taps the chip [label], scrolling the screen to its row first (the row itself scrolls only sideways). */
    private fun chip(label: String) {
        // The scrollable node that directly holds the chip is its row. performScrollTo also
        // scrolls the row's scrollable ancestors, so the screen moves until the row is in view.
        rule.onNode(hasScrollAction() and hasAnyChild(hasText(label))).performScrollTo()
        rule.onNodeWithText(label).performClick()
    }

    @Test
    fun setAPasswordAndLogInWithIt() {
        val vm = settings()
        rule.tap("Set a password")
        type("New password (8+, letters and numbers)", "secret123")
        type("New password again", "secret123")
        rule.onNodeWithText("Save").performClick()
        rule.waitFor { vm.toast == "Password saved" }
        // passwordLogin throws when it refuses, so the test passes only if the new password is
        // accepted.
        runBlocking { vm.api.passwordLogin(vm.me!!.email!!, "secret123") }
    }

    @Test
    fun changeThePassword() {
        val vm = settings(password = "oldpass123")
        // More than one node carries this text, so the first one is tapped.
        rule.onAllNodesWithText("Change password")[0].performClick()
        type("Current password", "oldpass123")
        type("New password (8+, letters and numbers)", "newpass456")
        type("New password again", "newpass456")
        rule.onNodeWithText("Save").performClick()
        rule.waitFor { vm.toast == "Password saved" }
        runBlocking { vm.api.passwordLogin(vm.me!!.email!!, "newpass456") }
        // The old password must now be refused with ApiException.
        assertThrows(ApiException::class.java) { runBlocking { vm.api.passwordLogin(vm.me!!.email!!, "oldpass123") } }
    }

    @Test
    fun removeThePassword() {
        val vm = settings(password = "oldpass123")
        rule.tap("Remove password")
        type("Current password", "oldpass123")
        rule.onNodeWithText("Remove").performClick()
        // Waits on the profile flag, since this path asserts no toast.
        rule.waitFor { !vm.me!!.hasPassword }
    }

    @Test
    fun addAnEmailByCodeAndAWrongCodeIsRefused() {
        val vm = settings()
        // nanoTime makes the address new on every run, so the backend never already holds it.
        val email = "new.${System.nanoTime()}@example.com"
        rule.tap("Email")
        // The field may already hold the current address, so it is cleared before typing.
        rule.onNodeWithText("Email address").performTextClearance()
        type("Email address", email)
        rule.onNodeWithText("Send code").performClick()
        rule.waitForText("Enter the 6-digit code", substring = true)
        val code = Backend.codeSentTo(email)
        // Picks a code that is surely wrong: if the real code is 000000 it types 111111, otherwise
        // 000000.
        type("6-digit code", if (code == "000000") "111111" else "000000")
        rule.onNodeWithText("Save").performClick()
        rule.waitForText("That code is not right", substring = true)
        // Without clearing, the right code would be appended to the wrong one.
        rule.onNodeWithText("6-digit code").performTextClearance()
        type("6-digit code", code)
        rule.onNodeWithText("Save").performClick()
        rule.waitFor { vm.me?.email == email }
    }

    @Test
    fun turnTheAppLockOn() {
        settings()
        rule.tap("App lock")
        rule.waitFor { AppLock.enabled }
    }

    @Test
    fun liteModeOn() {
        settings()
        // LiteMode.choice is read right after the click, with no wait.
        chip("On")
        assertEquals(LiteMode.ON, LiteMode.choice)
    }

    @Test
    fun facePixelLevelAndDarknessStayAboveTheServersFloor() {
        val vm = settings()
        // The lowest pixel level and darkness choices are not offered at all.
        rule.onNodeWithText("Light").assertDoesNotExist()
        rule.onNodeWithText("0 %").assertDoesNotExist()
        chip("Strong")
        rule.waitFor { vm.me!!.pixelLevel == "STRONG" }
        chip("60 %")
        rule.waitFor { vm.me!!.faceDarkness == 60 }
    }

    /** The phone's contacts: two mobile numbers and a line that is none. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)).apply {
                addRow(arrayOf("+91 98765 43210")); addRow(arrayOf("98765-43211")); addRow(arrayOf("Office"))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun hideMeFromMyContactsAndClearIt() {
        // Registered under the contacts authority, so the app's contact queries reach this
        // provider.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        // Granted up front, so the app reads contacts without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        val vm = settings()
        // Someone whose number is among my contacts is not suggested me while I hide.
        val contact = Backend.member("Ursel", phone = "+919876543211")
        // Asks the backend for Ursel's suggestions and looks for my profile id among them.
        fun suggested() = runBlocking { contact.api.suggestions(100_000) }.any { it.id == vm.me!!.profileId }
        assertTrue(suggested())
        rule.tap("Hide me from my phone contacts")
        // The count is 2 because only the two number rows count; "Office" is left out.
        rule.waitForText("Hidden from 2 contacts", substring = true)
        assertFalse(suggested())
        rule.tap("Stop hiding me from my contacts")
        rule.waitForText("won't be suggested you", substring = true)
        // Checked through the API, so it shows the server has dropped the hidden list, not just
        // the screen.
        assertEquals(0, runBlocking { vm.api.contactsStatus() }.hiddenContacts)
        assertTrue(suggested())
    }

    @Test
    fun theSoundSwitchesAndTheirPreviews() {
        settings()
        rule.tap("Message sound")
        rule.tap("Vibrate")
        assertFalse(Sounds.messageTone)
        assertFalse(Sounds.vibrate)
        // Only the two tapped switches turn off; the sent tone keeps its on state.
        assertTrue(Sounds.sentTone)
        // Taps the first preview button; the test only needs this not to fail.
        rule.onAllNodesWithText("▶")[0].performClick()
    }

    @Test
    fun checkForUpdates() {
        val vm = settings()
        rule.tap("Check for updates")
        // No release is published, so the manual check finds the app up to date.
        rule.waitFor { vm.toast == "✓ You have the latest version (1.0.41)" }
    }

    @Test
    fun quickExit() {
        val vm = settings()
        rule.tap("Quick exit")
        // Quick exit both returns the view model to LOGIN and finishes the activity.
        rule.waitFor { vm.stage == Stage.LOGIN }
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun deleteTheAccountOnceDeleteIsTyped() {
        val vm = settings()
        // The email is captured before deletion so it can be used after the stage changes.
        val email = vm.me!!.email!!
        val friend = Backend.member("Ulla").also { Backend.befriend(vm, it) }
        // Sending "Bye" in a chat gives the friend a conversation with the account about to be
        // deleted.
        runBlocking { vm.api.sendMessage(vm.api.openChat(friend.me!!.profileId!!).id, "Bye") }
        rule.tap("Delete account")
        // "DELET" is one letter short, so the button must stay disabled.
        type("Type DELETE", "DELET")
        rule.onNodeWithText("Delete for good").assertIsNotEnabled()
        // Appending "E" completes the word DELETE, which enables the button.
        type("Type DELETE", "E")
        rule.onNodeWithText("Delete for good").assertIsEnabled().performClick()
        rule.waitFor { vm.stage == Stage.LOGIN }
        // The address makes a new account from then on.
        assertTrue(runBlocking { vm.api.verifyEmailOtp(email, vm.api.emailOtp(email).devOtp!!) }.isNew)
        // Their friend's chats still load, the deleted account's chat among them.
        assertEquals("Bye", runBlocking { friend.api.conversations() }.single().lastMessage!!.text)
    }

    @Test
    fun logOut() {
        val vm = settings()
        rule.tap("Log out")
        // Both conditions must hold: the stage is back at LOGIN and the member is cleared.
        rule.waitFor { vm.stage == Stage.LOGIN && vm.me == null }
    }
}
