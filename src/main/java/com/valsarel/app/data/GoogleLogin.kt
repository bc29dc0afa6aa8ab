package com.valsarel.app.data

import android.content.Context
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.valsarel.app.BuildConfig

/** "Continue with Google" through the Credential Manager: the Google account sheet gives an ID token. */
object GoogleLogin {
    /** The user closed the sheet. */
    class Cancelled : Exception("Google sign-in was cancelled")

    /** Shows the account sheet over [activity] and returns the chosen account's Google ID token. */
    suspend fun idToken(activity: Context): String {
        val option = GetGoogleIdOption.Builder()
            .setServerClientId(BuildConfig.GOOGLE_WEB_CLIENT_ID)
            .setFilterByAuthorizedAccounts(false)
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        val result = try {
            CredentialManager.create(activity).getCredential(activity, request)
        } catch (e: GetCredentialCancellationException) {
            throw Cancelled()
        }
        return GoogleIdTokenCredential.createFrom(result.credential.data).idToken
    }

    /** Forgets the account chosen on this device, so the next sign-in asks again. */
    suspend fun forget(context: Context) {
        runCatching { CredentialManager.create(context).clearCredentialState(ClearCredentialStateRequest()) }
    }
}
