/*
 * Checks how AppViewModel.refresh handles a failing session against the test backend. A token the
 * server has dropped sends the model to LOGIN, with token and profile cleared. An unreachable
 * server only shows a toast and keeps the token and stage.
 */
package com.valsarel.app

import com.valsarel.app.data.Stage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppViewModelRefreshTest {
    @Test
    fun aSessionTheServerRejectsSignsOut() {
        val vm = Backend.signedIn("gone.${System.nanoTime()}@example.com")
        // The server forgets the token, as when the account signs out on another device.
        runBlocking { vm.api.logout() }

        vm.refresh()
        Backend.await { vm.stage == Stage.LOGIN }

        assertNull(vm.session.token)
        assertNull(vm.me)
        assertEquals("Please sign in again.", vm.toast)
    }

    @Test
    fun aServerThatCannotBeReachedKeepsTheSession() {
        val vm = Backend.signedIn("offline.${System.nanoTime()}@example.com")
        val stage = vm.stage
        // An address where nothing answers, so the request fails to connect instead of being
        // rejected by the server.
        vm.session.apiBase = "127.0.0.1:1"

        vm.refresh()
        Backend.await { vm.toast != null }

        assertEquals("No internet connection. Check your connection and try again.", vm.toast)
        assertNotNull(vm.session.token)
        assertEquals(stage, vm.stage)
    }
}
