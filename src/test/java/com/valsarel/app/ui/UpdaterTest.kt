/*
 * Checks the update prompt: a release is posted to the backend's dev endpoint, then UpdateCheck is
 * composed with a new view model and the test waits for the dialog and its version, notes and
 * Later button. The release is deleted in a finally block, so a failed check still removes it.
 */
package com.valsarel.app.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import com.valsarel.app.Backend
import com.valsarel.app.FreshChoreographerRule
import com.valsarel.app.createMainThreadComposeRule
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    @get:Rule(order = -1) val fresh = FreshChoreographerRule()
    // Effects resume on the test's own thread after their IO work (as on the main thread in the app), so the dialog is built there.
    @get:Rule val rule = createMainThreadComposeRule()

    /**
     * One client serves both the post and the delete.
     */
    private val http = OkHttpClient()

    /**
     * Sends the given request to Backend.url plus "api/dev/release". check fails the test on any
     * non-2xx answer, and use closes the response.
     */
    private fun release(request: Request.Builder) = http.newCall(request.url(Backend.url + "api/dev/release").build()).execute().use { check(it.isSuccessful) }

    @Test
    fun theUpdateCheckOffersANewerVersion() {
        // A multipart form with version code, version name, minimum version code, notes and a
        // 2048-byte APK of zeros.
        release(Request.Builder().post(MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("versionCode", "82").addFormDataPart("versionName", "1.0.42").addFormDataPart("minVersionCode", "70")
            .addFormDataPart("notes", "Faster chats")
            .addFormDataPart("apk", "app.apk", ByteArray(2048).toRequestBody()).build()))
        try {
            val vm = Backend.viewModel()
            rule.setContent { UpdateCheck(vm) }
            rule.waitForText("Update available", substring = true)
            // The dialog names the posted version name.
            rule.onNodeWithText("Vyorify 1.0.42", substring = true).assertExists()
            rule.onNodeWithText("• Faster chats").assertExists()
            rule.onNodeWithText("Later").assertExists()
        } finally {
            // Other tests must not be offered this release.
            release(Request.Builder().delete())
        }
    }
}
