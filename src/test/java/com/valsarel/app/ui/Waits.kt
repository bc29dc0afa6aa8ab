package com.valsarel.app.ui

import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * Waits until [done] holds, running the main looper meanwhile, where the view model's coroutines
 * resume, and passing on the state they write to the screen.
 */
fun ComposeContentTestRule.waitFor(done: () -> Boolean) = waitUntil(timeoutMillis = 15_000) {
    shadowOf(Looper.getMainLooper()).idle()
    Snapshot.sendApplyNotifications()
    done()
}

/** Waits until a node that shows [text] is there, as screens load from the backend. */
fun ComposeContentTestRule.waitForText(text: String, substring: Boolean = false) =
    waitFor { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits until the backend answers [check] with true. */
fun ComposeContentTestRule.waitForServer(check: suspend () -> Boolean) = waitFor { runBlocking { check() } }

/** Waits for the node that shows [text], then taps it. */
fun ComposeContentTestRule.tap(text: String) {
    waitForText(text)
    onNodeWithText(text).performClick()
}
