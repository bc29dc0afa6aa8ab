package com.valsarel.app

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * App-wide lock: require a biometric / PIN to open the app, and to re-open it
 * after it has been in the background for a while. Off by default. Every screen
 * shares this one state.
 */
object AppLock {
    /** Re-lock if backgrounded longer than this. */
    private const val GRACE_MS = 30_000L

    /** Current lock state — drive the lock overlay off this. */
    var locked by mutableStateOf(false)
        private set

    private var app: Context? = null
    private var backgroundAt = 0L
    private fun prefs() = app?.getSharedPreferences("applock", Context.MODE_PRIVATE)

    /**
     * Must run before anything reads enabled. Until then prefs() is null, so enabled reads as
     * false and setting it does nothing.
     */
    fun init(ctx: Context) {
        app = ctx.applicationContext
        // Lock immediately at launch if the lock is on.
        locked = enabled
    }

    /** Whether the App Lock is enabled. */
    var enabled: Boolean
        get() = prefs()?.getBoolean("on", false) ?: false
        set(v) { prefs()?.edit()?.putBoolean("on", v)?.apply() }

    /** True if this device can authenticate (biometric or device credential). */
    fun available(ctx: Context): Boolean {
        // Uses the same authenticators as prompt(), so a true result means prompt() can offer a
        // method here.
        val res = BiometricManager.from(ctx).canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL,
        )
        return res == BiometricManager.BIOMETRIC_SUCCESS
    }

    /** App left the foreground — remember when. */
    fun onBackground() { backgroundAt = System.currentTimeMillis() }

    /**
     * App came back to the foreground: if the lock is on and we've been away
     * long enough, lock. The actual auth is started separately via [prompt]
     * (a BiometricPrompt must attach to the FragmentActivity).
     */
    fun onForeground() {
        if (!enabled) return
        // backgroundAt stays 0 until the first onBackground(), so a fresh launch relies on init()
        // to lock. Away 30 001 ms locks; exactly 30 000 ms does not.
        val away = backgroundAt > 0 && System.currentTimeMillis() - backgroundAt > GRACE_MS
        if (away) locked = true
    }

    /** Show the system prompt to unlock; updates [locked] on a successful proof. */
    fun prompt(activity: FragmentActivity, title: String = "Unlock Vyorify", done: (Boolean) -> Unit = {}) {
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle("Use your fingerprint, face or phone PIN")
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_WEAK or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL,
            )
            .build()
        // The main executor runs the callbacks on the main thread, where the Compose state in
        // locked is written.
        val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // This is the only place locked is cleared. Errors and cancels leave it locked
                    // and report done(false).
                    locked = false; done(true)
                }
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) { done(false) }
            })
        prompt.authenticate(info)
    }
}
