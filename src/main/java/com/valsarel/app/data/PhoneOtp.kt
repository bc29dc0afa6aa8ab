package com.valsarel.app.data

import android.app.Activity
import com.google.firebase.FirebaseException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.auth.FirebaseAuth
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.tasks.await

/**
 * Phone-number sign-in. The Firebase Phone Auth flow is isolated here:
 * callers talk in `(phone, code)` → idToken.
 */
object PhoneOtp {

    /** Either the SMS is sent, the device resolved it instantly, or it failed. */
    sealed interface Start {
        data class CodeSent(val verificationId: String) : Start
        data class Verified(val idToken: String) : Start
        data class Failed(val message: String) : Start
    }

    /**
     * Kick off verification. Resolves when the SMS is sent (or instantly,
     * when Play services auto-resolves the SIM), with a 60 s timeout.
     */
    suspend fun start(activity: Activity, phone: String): Start =
        suspendCancellableCoroutine { cont ->
            val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                    // Instant SIM resolution: finish the exchange right here, unless CodeSent came
                    // first and the user is confirming the code on the shared Firebase instance.
                    if (!cont.isActive) return
                    GlobalScope.launch {
                        val result = try {
                            Start.Verified(tokenFor(credential))
                        } catch (e: Throwable) {
                            // Any exchange failure becomes Failed instead of escaping from the
                            // coroutine.
                            Start.Failed(e.message ?: "Could not confirm the code")
                        }
                        if (cont.isActive) cont.resume(result)
                    }
                }

                override fun onVerificationFailed(e: FirebaseException) {
                    if (cont.isActive) cont.resume(Start.Failed(readable(e)))
                }

                override fun onCodeSent(
                    verificationId: String,
                    token: PhoneAuthProvider.ForceResendingToken,
                ) {
                    // Only the first callback to fire resumes; a later one finds the continuation
                    // inactive and is dropped, because resuming twice would throw. An
                    // auto-resolution arriving after CodeSent is ignored this way.
                    if (cont.isActive) cont.resume(Start.CodeSent(verificationId))
                }
            }

            val options = PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
                .setPhoneNumber(phone)
                .setTimeout(60L, TimeUnit.SECONDS)
                .setActivity(activity)
                .setCallbacks(callbacks)
                .build()

            // A synchronous throw becomes Failed, so callers handle one result type.
            try {
                PhoneAuthProvider.verifyPhoneNumber(options)
            } catch (e: Throwable) {
                if (cont.isActive) cont.resume(Start.Failed(e.message ?: "Could not send the SMS"))
            }
        }

    /** Exchange the code the user typed for a Firebase ID token. */
    suspend fun confirm(verificationId: String, code: String): String {
        // A wrong code is only detected at sign-in inside tokenFor, and confirm throws rather than
        // returning Failed.
        val credential = PhoneAuthProvider.getCredential(verificationId, code)
        return tokenFor(credential)
    }

    /**
     * Sign Firebase in with the credential, read its ID token, then sign
     * out.
     */
    private suspend fun tokenFor(credential: PhoneAuthCredential): String {
        val auth = FirebaseAuth.getInstance()
        val user = auth.signInWithCredential(credential).await().user
        // Passing true forces a freshly issued token instead of a cached one.
        val token = user
            ?.getIdToken(true)?.await()?.token
            ?: error("Could not confirm the code")
        // Only the token leaves this object; the Firebase session is ended once it is read.
        auth.signOut()
        return token
    }

    /** Turns a Firebase failure into a short user-facing message. */
    private fun readable(e: FirebaseException): String {
        val msg = e.message.orEmpty()
        return when {
            // Matching ignores case, and the first matching branch wins.
            msg.contains("BILLING", true) || msg.contains("billing", true) ->
                "SMS sign-in is not switched on yet (Firebase billing)."
            msg.contains("quota", true) || msg.contains("too many", true) ->
                "Too many tries. Please wait and try again."
            msg.contains("invalid", true) && msg.contains("phone", true) ->
                "That mobile number does not look right."
            else -> "Could not send the SMS. Try again, or use Continue with Google."
        }
    }
}
