package com.valsarel.app.ui

import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.runBlocking

/** Waits until a node that shows [text] is there, as screens load from the backend. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = waitFor { shows(text, substring) }

/** Waits until the backend answers [check] with true. */
fun ComposeContentTestRule.waitForServer(check: suspend () -> Boolean) = waitFor { runBlocking { check() } }

/** Waits for the node that shows [text], scrolls its screen to it where the screen scrolls, then taps it. */
fun ComposeContentTestRule.tap(text: String) {
    waitForText(text)
    onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
}
