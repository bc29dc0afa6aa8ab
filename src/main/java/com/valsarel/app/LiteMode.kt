package com.valsarel.app

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager

/** Global "Lite mode" (low-RAM optimizations) — Auto / On / Off, default Auto
 *  (on for RAM-limited phones). A mutable object so the choice is read
 *  dynamically each time. */
object LiteMode {
    const val AUTO = "AUTO"
    const val ON = "ON"
    const val OFF = "OFF"

    private var app: Context? = null
    private fun prefs() = app?.getSharedPreferences("lite", Context.MODE_PRIVATE)
    fun init(ctx: Context) { app = ctx.applicationContext }

    /** Saved choice: Auto / On / Off. */
    var choice: String
        get() = prefs()?.getString("choice", AUTO) ?: AUTO
        set(v) { prefs()?.edit()?.putString("choice", v)?.apply() }

    /** Does this phone have little RAM? (where Lite mode helps most). */
    val lowRamPhone: Boolean by lazy {
        // The lazy value is cached. If it is read before init(), false stays for the whole
        // process.
        val a = app ?: return@lazy false
        val am = a.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return@lazy false
        val mi = ActivityManager.MemoryInfo(); am.getMemoryInfo(mi)
        // 3 GiB is 3 × 1024³ = 3 221 225 472 bytes; smaller devices count as low-RAM.
        am.isLowRamDevice || mi.totalMem < 3L * 1024 * 1024 * 1024
    }

    /** Lite mode actually in effect: Auto follows the device, On forces it, Off disables it. */
    val on: Boolean
        get() = when (choice) {
            ON -> true
            OFF -> false
            else -> lowRamPhone
        }

    /** Is the active network metered (mobile data)? */
    val metered: Boolean
        get() = runCatching {
            (app!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).isActiveNetworkMetered
        }.getOrDefault(false)

    /** Preload videos? Off when Lite mode is on and data is metered. */
    val preloadVideo: Boolean get() = !on || !metered
}
