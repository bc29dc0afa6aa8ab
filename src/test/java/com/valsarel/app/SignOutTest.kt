package com.valsarel.app

import com.valsarel.stubs.touchscreen.TouchScreen
import kotlinx.coroutines.runBlocking
import org.junit.Test

/** A 401 from the server (the session was ended elsewhere) signs the app out to the login screen. */
class SignOutTest : TouchScreen() {
    private lateinit var member: AppViewModel

    override fun beforeLaunch() { member = Backend.member("Noor") }

    @Test
    override fun run() {
        take("wait What's on your mind?")
        runBlocking { member.api.logout() }
        take("tap Notifications", "tap Next", "tap Next", "tap Get started", "wait Send code to email")
    }
}
