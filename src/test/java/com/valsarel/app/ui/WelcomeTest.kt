/*
 * Tests that the welcome tour shows once. The gate is composed, its pages are stepped through to
 * "Get started", and its content appears. The gate is then taken out of composition and brought
 * back, and it must show its content at once, with no tour or Skip button.
 */
package com.valsarel.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.valsarel.app.createMainThreadComposeRule
import com.valsarel.app.FreshChoreographerRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WelcomeTest {
    @get:Rule(order = -1) val fresh = FreshChoreographerRule()
    @get:Rule val rule = createMainThreadComposeRule()

    @Test
    fun theTourShowsOncePerDevice() {
        // Toggling shown removes the gate from composition and adds it again.
        var shown by mutableStateOf(true)
        rule.setContent { if (shown) WelcomeGate { Text("login") } }
        rule.onNodeWithText("Your face stays private").assertExists()
        rule.onNodeWithText("Next").performClick()
        rule.onNodeWithText("Real couples & singles").assertExists()
        rule.onNodeWithText("Next").performClick()
        rule.onNodeWithText("Get started").performClick()
        rule.onNodeWithText("login").assertExists()

        // Composed afresh (as after a restart), the gate goes straight to its content.
        shown = false
        // Lets the removal take effect before shown turns back on, so the gate is composed anew
        // instead of kept.
        rule.waitForIdle()
        shown = true
        rule.onNodeWithText("login").assertExists()
        // No tour page comes back, so its Skip button is absent.
        rule.onNodeWithText("Skip").assertDoesNotExist()
    }
}
