/*
 * Tests the premium screen under Robolectric against the test backend. Each test first sets up its
 * account, with Backend.member creating it and premium optionally making it paid, and only then
 * calls premiumScreen, because the screen loads its state when it is composed. The tests check
 * both what the screen shows and what the API reports, using the same view model's client. Several
 * tests also use a second or third member to record views or to read suggestions.
 */
package com.valsarel.app.ui

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.valsarel.app.AppViewModel
import com.valsarel.app.Backend
import com.valsarel.app.createMainThreadComposeRule
import com.valsarel.app.FreshChoreographerRule
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import com.valsarel.app.data.ApiException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    /**
     * Order -1 makes this the outer rule, so it is set up before the compose rule and torn down
     * after it.
     */
    @get:Rule(order = -1) val fresh = FreshChoreographerRule()
    @get:Rule val rule = createMainThreadComposeRule()

    /** Gives [vm]'s profile Premium: only a test may make an account paid, as the payment page and Play can't be had here. */
    private fun premium(vm: AppViewModel) =
        vm.api.http.newCall(Request.Builder().url(Backend.url + "api/test/premium").post("{}".toRequestBody()).build()).execute().use { check(it.isSuccessful) }

    /**
     * Composes the screen with no-op callbacks and blocks until a text that free and paid accounts
     * both show has loaded, so callers can assert at once.
     */
    private fun premiumScreen(vm: AppViewModel) {
        rule.setContent { PremiumScreen(vm, {}, {}) }
        rule.waitForText("Who viewed your profile", substring = true)
    }

    @Test
    fun aFreeAccountIsShownFree() {
        // A new member has no Premium, so the button that the boost test only sees after premium
        // must be absent.
        premiumScreen(Backend.member("Ila"))
        rule.onNodeWithText("⭐ Vyorify Premium").assertExists()
        rule.onNodeWithText("✓  See who viewed your profile").assertExists()
        rule.onNodeWithText("Boost now").assertDoesNotExist()
    }

    @Test
    fun plansWithACouponApplied() {
        premiumScreen(Backend.member("Ila"))
        rule.waitForText("Choose your plan", substring = true)
        // Typed lower case with a dash, while the confirmation shows the code as WELCOME20.
        rule.onNodeWithText("Coupon code").performScrollTo().performTextInput("welcome-20")
        rule.tap("Apply")
        rule.waitForText("✓ WELCOME20: 20% off", substring = true)
        // The 12-month plan is labelled ₹3999 without a coupon; 20% off leaves 3199.2, shown as
        // ₹3199.
        rule.onNodeWithText("Buy 12 months – ₹3199").assertExists()
    }

    @Test
    fun checkoutOpensThePaymentPageAndStaysUnpaid() {
        val vm = Backend.member("Ila")
        premiumScreen(vm)
        rule.waitForText("Buy 12 months", substring = true)
        rule.tap("Buy 12 months – ₹3999")
        rule.waitForText("Finish your payment", substring = true)
        // Robolectric records the started activity instead of opening it, and nextStartedActivity
        // hands back that intent; !! fails the test if it carries no data.
        assertTrue(shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity.dataString!!.contains("/pay/"))
        // No payment is made, so the check must leave the account free: the toast, the still-shown
        // payment prompt and premiumStatus all agree on that.
        rule.onNodeWithText("I have paid – check").performClick()
        rule.waitFor { vm.toast == "Not paid yet. Finish the payment on the Razorpay page." }
        rule.onNodeWithText("Finish your payment").assertExists()
        assertEquals(false, runBlocking { vm.api.premiumStatus() }.premium)
    }

    @Test
    fun boost() {
        val vm = Backend.member("Ila")
        // Paid before composing, so the screen loads straight into its Premium state.
        premium(vm)
        premiumScreen(vm)
        rule.waitForText("⭐ You are Premium", substring = true)
        rule.tap("Boost now")
        rule.waitForText("You are boosted until", substring = true)
        // The button is gone while the boost lasts.
        rule.onNodeWithText("Boost now").assertDoesNotExist()
        // Once a day.
        assertEquals(409, assertThrows(ApiException::class.java) { runBlocking { vm.api.premiumBoost() } }.code)
        // Shown first in others' suggestions; then paused, so that the other tests' suggestions stay theirs.
        assertEquals(vm.me!!.profileId, runBlocking { Backend.member("Omar").api.suggestions() }.first().id)
        runBlocking { vm.api.pause() }
    }

    @Test
    fun whoViewedMeIsLockedForAFreeAccount() {
        val vm = Backend.member("Ila")
        // Viewing the profile by its handle as a second member records a single view, which is the
        // count the screen reports without naming the viewer.
        runBlocking { Backend.member("Omar").api.profile(vm.api.myProfile().profile!!.handle) }
        premiumScreen(vm)
        rule.waitForText("1 person viewed your profile in the last 30 days. Go Premium to see who.", substring = true)
        rule.onNodeWithText("Omar", substring = true).assertDoesNotExist()
    }

    @Test
    fun whoViewedMeListsMyViewersWithTheirStarButNoneIBlocked() {
        // The viewed member is paid so that the list is unlocked; the viewer is paid too, so a
        // star follows its name.
        val vm = Backend.member("Ila").also(::premium)
        val handle = runBlocking { vm.api.myProfile() }.profile!!.handle
        runBlocking { Backend.member("Omar").also(::premium).api.profile(handle) }
        // This member views the profile before being blocked, so its absence from the list comes
        // from the block and not from never having looked.
        val blocked = Backend.member("Pia").also { runBlocking { it.api.profile(handle) } }
        runBlocking { vm.api.block(blocked.me!!.profileId!!) }
        premiumScreen(vm)
        // Matches the whole text, name and star together.
        rule.waitForText("Omar ⭐")
        rule.onNodeWithText("Pia", substring = true).assertDoesNotExist()
    }
}
