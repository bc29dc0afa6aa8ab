package com.valsarel.app

import android.app.Application
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.valsarel.stubs.touchscreen.TouchScreen
import org.junit.Test
import org.robolectric.shadows.ShadowBiometricPrompt

/** With the app lock on, the lock screen covers the app at launch and after 30 s in the background, and unlocks. */
class AppLockTest : TouchScreen() {
    override fun beforeLaunch() {
        Backend.member("Lena")
        AppLock.enabled = true
        // The app's start with the lock on.
        AppLock.init(ApplicationProvider.getApplicationContext<Application>())
    }

    private fun unlock() {
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        take("wait What's on your mind?")
        screen.onNodeWithText("Vyorify is locked").assertDoesNotExist()
    }

    @Test
    override fun run() {
        take("wait Vyorify is locked")
        unlock()
        screen.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // The lock's clock is the wall clock, which Robolectric leaves running.
        Thread.sleep(31_000)
        screen.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        take("wait Vyorify is locked")
        unlock()
    }
}
