package com.valsarel.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.GoogleLogin

/**
 * Continue with Google, start to finish: the Google sheet comes up, the token
 * is handed to the backend, and the returned token goes to `loggedIn`.
 * A failed sign-in shows a toast saying why, and the buttons wake up again.
 */
suspend fun signInWithGoogle(activity: Context, vm: AppViewModel, busy: MutableState<Boolean>) {
    // Cancelled must stay caught before Exception, or closing the sheet would show a toast.
    try {
        vm.loggedIn(vm.api.googleLogin(GoogleLogin.idToken(activity)).token)
    } catch (cancelled: GoogleLogin.Cancelled) {
        // They closed the sheet. Nothing failed, there is nothing to say.
    } catch (e: Exception) {
        vm.setToast(e.message ?: "Google sign-in did not work")
    } finally {
        // Runs after success, cancel and failure alike, so the buttons never stay disabled.
        busy.value = false
    }
}
