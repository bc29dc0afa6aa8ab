/*
 * Keeps the login token and API base URL. Reads check an in-memory copy first, then encrypted
 * preferences, or plain private preferences if the encrypted ones cannot be opened. Writes update
 * memory before storage, and storage failures are swallowed.
 */
package com.valsarel.app.data

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.valsarel.app.BuildConfig

class Session(context: Context) {
    private val prefs = try {
        val mk = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(
            context, "session", mk,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (e: Exception) {
        // Encrypted prefs unusable: delete them and fall back to plain prefs.
        runCatching { context.deleteSharedPreferences("session") }
        context.getSharedPreferences("session_fallback", Context.MODE_PRIVATE)
    }

    /**
     * Memory copies win over stored values, so a value set in this run is returned even if saving
     * it failed.
     */
    private var memToken: String? = null
    private var memApi: String? = null

    var token: String?
        get() = memToken ?: prefs.getString("token", null)
        set(v) { memToken = v; runCatching { prefs.edit().putString("token", v).apply() } }

    /**
     * The setter stores the normalized form; when nothing was ever set, the build default is
     * returned as is.
     */
    var apiBase: String
        get() = memApi ?: prefs.getString("api", null) ?: BuildConfig.DEFAULT_API
        set(v) { memApi = normalizeBase(v); runCatching { prefs.edit().putString("api", memApi).apply() } }

    fun clear() { memToken = null; runCatching { prefs.edit().remove("token").apply() } }

    companion object {
        /** Ensures the base URL has a scheme and ends with "/api/". */
        fun normalizeBase(input: String): String {
            var b = input.trim()
            if (!b.startsWith("http://") && !b.startsWith("https://")) b = "http://$b"
            b = b.trimEnd('/')
            if (!b.endsWith("/api")) b += "/api"
            return "$b/"
        }
    }
}
