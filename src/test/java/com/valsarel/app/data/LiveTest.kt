/*
 * Checks that once signed in, the live channel's first event is "ready".
 */
package com.valsarel.app.data

import com.valsarel.app.Backend
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveTest {
    @Test
    fun theLiveChannelOpensWithTheSessionAndSaysReady() {
        // A unique address gives each run a new account.
        val vm = Backend.signedIn("live.${System.nanoTime()}@example.com")
        // onSubscription starts the channel only after the collector listens, so the ready event
        // cannot pass unseen. The wait is capped at 10 seconds.
        val first = runBlocking { withTimeout(10_000) { vm.live.events.onSubscription { vm.live.start() }.first() } }
        // Closed before the assertion, so a failure does not leave it open.
        vm.live.stop()
        assertEquals("ready", first.type)
    }
}
