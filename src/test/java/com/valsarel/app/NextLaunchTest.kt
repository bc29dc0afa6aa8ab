package com.valsarel.app

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.valsarel.app.ui.waitFor
import com.valsarel.stubs.touchscreen.TouchScreen
import java.io.File
import java.net.URL
import org.junit.Test

/** On the next launch the app hands the server the crash that ended its last run and the device's push token, which the server keeps. */
class NextLaunchTest : TouchScreen() {
    private val crash = "IllegalStateException: boom ${System.nanoTime()}"
    private val token = "push-${System.nanoTime()}"

    override fun beforeLaunch() {
        Backend.member("Ilse")
        val app = ApplicationProvider.getApplicationContext<Application>()
        File(app.filesDir, "last-crash.txt").writeText("thread main\njava.lang.$crash")
        app.getSharedPreferences("push", Context.MODE_PRIVATE).edit().putString("token", token).commit()
    }

    @Test
    override fun run() {
        take("wait What's on your mind?")
        screen.waitFor { URL(Backend.url + "api/test/device").readText().let { crash in it && token in it } }
    }
}
