/*
 * Takes new accounts through each onboarding stage: name, basics, choosing a single or couple
 * profile, inviting and joining a partner, leaving a draft couple, logging out and the age check.
 * Each test sets up its account through the API or Backend, shows one stage screen for that view
 * model and fills fields found by their visible labels. It then waits for vm.stage or vm.me to
 * reach the expected value. Screens change with the account's state, so API calls made outside the
 * view model are followed by vm.refresh() before a stage is awaited. The age-check test supplies
 * its own photo picker through LocalActivityResultRegistryOwner.
 */
package com.valsarel.app.ui

import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.valsarel.app.createMainThreadComposeRule
import com.valsarel.app.AppViewModel
import com.valsarel.app.Backend
import com.valsarel.app.FreshChoreographerRule
import com.valsarel.app.data.Stage
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule(order = -1) val fresh = FreshChoreographerRule()
    @get:Rule val rule = createMainThreadComposeRule()

    /**
     * The nanoTime suffix gives each sign-up its own address, so no test reuses an account made by
     * another test or an earlier run.
     */
    private fun email(name: String) = "$name.${System.nanoTime()}@example.com"

    /**
     * performTextInput adds to what the field already holds, so a field must be cleared before its
     * text can be replaced.
     */
    private fun type(field: String, text: String) = rule.onNodeWithText(field).performTextInput(text)

    /** Taps Continue once the form allows it. */
    private fun `continue`() {
        // assert throws while the button is disabled. runCatching turns that into false, so
        // waitFor keeps polling instead of failing the test.
        rule.waitFor { runCatching { rule.onNodeWithText("Continue").assert(isEnabled()) }.isSuccess }
        rule.tap("Continue")
    }

    /** A new account (no name, no profile) with [screen] showing it. */
    private fun signedInOn(screen: @Composable (AppViewModel) -> Unit): AppViewModel =
        Backend.signedIn(email("new")).also { vm -> rule.setContent { screen(vm) } }

    /** A new account with its basics, in the stage of choosing a profile. */
    private fun newAccount(email: String, name: String, gender: String): AppViewModel = Backend.signedIn(email).also { vm ->
        runBlocking { vm.api.setBasics(name, gender, "1990-06-07") }
    }

    /** A couple profile that waits for its second partner (stage INVITE_PARTNER). */
    private fun draftCouple(): AppViewModel = newAccount(email("ravi"), "Ravi", "MALE").also { vm ->
        runBlocking {
            // The profile is made with the partner's details only. No partner account is joined
            // yet, which is the state awaited as INVITE_PARTNER.
            vm.api.createProfile(true, buildJsonObject { put("partnerName", "Asha"); put("partnerGender", "FEMALE"); put("partnerBirthDate", "1992-01-01") })
        }
        // The profile was created directly through the API, so the view model is refreshed before
        // its stage can change.
        vm.refresh()
        Backend.await { vm.stage == Stage.INVITE_PARTNER }
    }

    @Test
    fun theNameStageSavesTheName() {
        val vm = signedInOn { NameRequiredScreen(it) }
        type("First name", "Mira")
        rule.tap("Save")
        rule.waitFor { vm.me?.name == "Mira" }
        assertEquals(false, vm.me!!.needsName)
    }

    @Test
    fun theBasicsStageRefusesAnUnder18BirthDate() {
        val vm = Backend.signedIn(email("basics"))
        // Creating a profile before any basics are set is what puts this account at Stage.BASICS.
        runBlocking { vm.api.createProfile(false, vm.api.profileBody()) }
        vm.refresh()
        Backend.await { vm.stage == Stage.BASICS }
        rule.setContent { BasicsScreen(vm) }
        type("First name", "Kabir")
        rule.tap("Male")
        // A birth date in 2015 is under 18, so the screen must show the error and keep Continue
        // disabled.
        type("Date of birth (dd/mm/yyyy)", "01/01/2015")
        rule.waitForText("You must be 18 or older", substring = true)
        rule.onNodeWithText("Continue").assertIsNotEnabled()
        // The bad date is cleared first, because typing would otherwise add to it.
        rule.onNodeWithText("Date of birth (dd/mm/yyyy)").performTextClearance()
        type("Date of birth (dd/mm/yyyy)", "04/05/1990")
        `continue`()
        rule.waitFor { vm.stage == Stage.MAIN }
        // The date is typed as dd/mm/yyyy and stored as ISO, so 04/05/1990 is day 04 and month 05
        // and becomes 1990-05-04.
        assertEquals("1990-05-04", vm.me!!.birthDate)
    }

    @Test
    fun aSingleProfileReachesMain() {
        val vm = signedInOn { ChooseProfileScreen(it) }
        type("Your first name", "Isha")
        rule.tap("Female")
        type("Your age", "29")
        type("City", "Pune")
        `continue`()
        rule.waitFor { vm.stage == Stage.MAIN }
        assertEquals("SINGLE", vm.me!!.profileKind)
        assertEquals("Isha", vm.me!!.name)
        // The handle suggested before the account had a name: the name part of its email (new.…@example.com).
        assertTrue(runBlocking { vm.api.myProfile() }.profile!!.handle.startsWith("new"))
    }

    @Test
    fun aCoupleProfileInvitesThePartnerByEmail() {
        // The screen chosen follows vm.stage, so the same composition moves from choosing a
        // profile to inviting the partner once the couple profile exists.
        val vm = signedInOn { if (it.stage == Stage.INVITE_PARTNER) InvitePartnerScreen(it) else ChooseProfileScreen(it) }
        rule.tap("Couple")
        rule.tap("Husband")
        type("Your first name", "Dev")
        type("Your age", "34")
        type("Your partner's first name", "Tara")
        type("Your partner's age", "32")
        `continue`()
        // The Continue tap creates the couple profile. Until the second partner joins, the account
        // stays at INVITE_PARTNER.
        rule.waitFor { vm.stage == Stage.INVITE_PARTNER }
        val partner = email("tara")
        rule.waitForText("Partner's mobile number or email", substring = true)
        type("Partner's mobile number or email", partner)
        rule.tap("Send invite")
        // The confirmation repeats the address the invite went to.
        rule.waitForText("Invite sent to $partner", substring = true)
    }

    @Test
    fun thePartnerAcceptsFromTheirOwnAccountAndBothReachMain() {
        val couple = draftCouple()
        val partnerEmail = email("asha")
        // The invite goes to an email address before any account has it. The partner then signs up
        // with that same address, which is how the invite reaches them.
        runBlocking { couple.api.invitePartner(partnerEmail) }
        val partner = newAccount(partnerEmail, "Asha", "FEMALE")
        // Both accounts share one composition side by side, so a single tap on the partner's
        // Accept must move both of them to MAIN.
        rule.setContent {
            Row {
                Box(Modifier.weight(1f)) { InvitePartnerScreen(couple) }
                Box(Modifier.weight(1f)) { ChooseProfileScreen(partner) }
            }
        }
        rule.waitForText("invited you to share the couple profile", substring = true)
        rule.tap("Accept")
        rule.waitFor { partner.stage == Stage.MAIN && couple.stage == Stage.MAIN }
        // Accepting puts the partner on the couple's own profile rather than creating a new one.
        assertEquals(couple.me!!.profileId, partner.me!!.profileId)
    }

    @Test
    fun aPartnerJoinsWithTheCode() {
        val couple = draftCouple()
        val phone = "+919876543210"
        runBlocking { couple.api.invitePartner(phone) }
        // The partner reads the code on their phone; it joins the profile and logs nobody in.
        val code = Backend.codeSentTo(phone)
        val partner = newAccount(email("joins"), "Asha", "FEMALE")
        // runCatching inside assertTrue only checks that verifyOtp throws with this code, whatever
        // the exception.
        assertTrue(runCatching { runBlocking { partner.api.verifyOtp(phone, code) } }.isFailure)
        rule.setContent { ChooseProfileScreen(partner) }
        // The partner signs up with a different email address. Only the code connects them to the
        // couple.
        type("Code from your partner", code)
        rule.tap("Join their couple profile")
        rule.waitFor { partner.stage == Stage.MAIN }
        assertEquals(couple.me!!.profileId, partner.me!!.profileId)
    }

    @Test
    fun theDraftCoupleProfileIsLeft() {
        val vm = draftCouple()
        val phone = "+919812345670"
        runBlocking { vm.api.invitePartner(phone) }
        val code = Backend.codeSentTo(phone)
        rule.setContent { InvitePartnerScreen(vm) }
        rule.tap("Leave this couple profile")
        // Leaving returns the account to CHOOSE_PROFILE and clears its profileId.
        rule.waitFor { vm.stage == Stage.CHOOSE_PROFILE }
        assertNull(vm.me!!.profileId)
        // The closed profile takes no partner.
        val partner = newAccount(email("late"), "Asha", "FEMALE")
        // The code was sent before leaving, yet joinCouple with it must now throw.
        assertTrue(runCatching { runBlocking { partner.api.joinCouple(code) } }.isFailure)
    }

    @Test
    fun aDraftCoupleSavesThePartnersDetails() {
        val vm = draftCouple()
        rule.setContent { InvitePartnerScreen(vm) }
        type("Partner's first name", "Meera")
        rule.tap("Female")
        type("Partner's age", "30")
        // The details are saved in place, and the screen reports success through vm.toast rather
        // than a stage change.
        rule.tap("Save partner details")
        rule.waitFor { vm.toast == "Saved" }
        // The profile's names join both partners with " & ": Ravi from draftCouple and the newly
        // saved Meera.
        assertEquals("Ravi & Meera", runBlocking { vm.api.myProfile() }.profile!!.names)
    }

    @Test
    fun logOutFromAStage() {
        val vm = signedInOn { ChooseProfileScreen(it) }
        rule.tap("Log out")
        rule.waitFor { vm.stage == Stage.LOGIN }
        // Logging out must drop the session token as well as return to LOGIN.
        assertNull(vm.session.token)
    }

    @Test
    fun theAgeCheckPhotosAreSent() {
        val vm = Backend.member("Mira")
        // Robolectric's shadow content resolver serves three fixed bytes for each picked uri, so
        // the screen can open the photos it is handed.
        val resolver = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().contentResolver)
        // The order matters: the first pick is the selfie and the second is the ID, matching the
        // order of the taps below.
        val picks = ArrayDeque(listOf("selfie", "id").map { Uri.parse("content://photos/$it.jpg") })
        picks.forEach { resolver.registerInputStream(it, ByteArrayInputStream(byteArrayOf(1, 2, 3))) }
        // The photo picker hands back one picture each time it opens.
        val picker = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    // Every launch is answered at once with the next uri, whatever the contract. A
                    // third launch would call removeFirst on an empty ArrayDeque, which throws.
                    dispatchResult(requestCode, picks.removeFirst())
                }
            }
        }
        // With this owner provided, the screen's result launchers register with the registry above
        // instead of a real activity's.
        rule.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) { VerifyScreen(vm) } }
        rule.waitForText("Choose a selfie", substring = true)
        rule.tap("Choose a selfie")
        rule.tap("Choose a photo of your ID")
        rule.tap("Send for checking")
        rule.waitForText("We are checking your photos", substring = true)
        // Sending moves the account's ageStatus to PENDING.
        rule.waitFor { vm.me?.ageStatus == "PENDING" }
    }
}
