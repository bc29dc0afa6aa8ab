/*
 * Checks signing in a brand-new account by email code: the view model starts at LOGIN, the API
 * verifies a fresh address, and after loggedIn the view model's stage, user and session follow
 * from that login.
 */
package com.valsarel.app

import com.valsarel.app.data.Stage
import com.valsarel.app.data.stageFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Test
    fun aNewAccountLogsInByEmailCodeAndReachesItsStage() {
        val vm = Backend.viewModel()
        assertEquals(Stage.LOGIN, vm.stage)
        val email = "new.${System.nanoTime()}@example.com"
        // The code request returns devOtp, which the test needs to be non-null, and verifying it
        // marks the account new.
        val login = runBlocking { vm.api.verifyEmailOtp(email, vm.api.emailOtp(email).devOtp!!) }
        assertTrue(login.isNew)

        vm.loggedIn(login.token)
        // The stage changes once loggedIn has fetched the account, so the checks below wait for
        // that.
        Backend.await { vm.stage != Stage.LOGIN }

        assertEquals(email, vm.me!!.email)
        // A new account has no profile yet: it goes on to choose one.
        assertEquals(Stage.CHOOSE_PROFILE, vm.stage)
        // The stage must match what stageFor derives from the fetched user.
        assertEquals(stageFor(vm.me), vm.stage)
        assertEquals(login.token, vm.session.token)
    }
}
