package com.valsarel.app

import android.content.Context
import android.os.Build
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Sends a previous app crash to the server. A crash kills the process, so it
 * can't be sent live; instead it's written to a file by the uncaught-exception
 * handler, then POSTed to the API on the NEXT launch, and the file is deleted.
 */
object CrashReporter {
    private const val PREFS = "crash"
    private const val FILE = "last-crash.txt"

    fun install(ctx: Context) {
        val app = ctx.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The trace is written before the previous handler runs, because that handler usually ends
        // the process.
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            runCatching {
                // writeText overwrites, so only the latest crash is kept, capped at 8000
                // characters of stack trace.
                File(app.filesDir, FILE).writeText("thread ${thread.name}\n" + ex.stackTraceToString().take(8000))
            }
            previous?.uncaughtException(thread, ex)
        }
    }

    /** Mark what screen is picking a file so an Android OOM-kill (which bypasses
     *  this handler) is detected and reported as "killed_while_picking". Pass
     *  null once a file is chosen / the picker returns. */
    fun picking(ctx: Context, where: String?) {
        runCatching {
            val ed = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            if (where == null) ed.remove("picking") else ed.putString("picking", where)
            ed.commit() // synchronous, so it survives a hard kill
        }
    }

    fun sendPending(ctx: Context, apiBase: String) {
        if (!apiBase.startsWith("http")) return
        val app = ctx.applicationContext
        // 1) A recorded exception from the handler.
        val f = File(app.filesDir, FILE).takeIf { it.exists() }
        var trace: String? = null
        if (f != null) {
            trace = runCatching { f.readText() }.getOrNull()
            // The file is deleted even if reading failed, so a bad file is not retried on every
            // launch.
            f.delete()
        }
        // 2) The process was killed while picking a file (OOM) — leaves no trace,
        //    so we detect it via the "picking" mark that never got cleared.
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val pickingWhere = prefs.getString("picking", null)
        // The mark is cleared before sending. Each event is reported at most once, even if the
        // POST fails.
        prefs.edit().remove("picking").commit()
        if (trace == null && pickingWhere == null) return
        // The POST runs off the calling thread. runCatching swallows any failure, and nothing
        // retries it.
        Thread {
            runCatching {
                val body = JSONObject()
                    .put("app", BuildConfig.VERSION_NAME)
                    .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
                    .put("android", Build.VERSION.RELEASE)
                    .put("kind", if (trace != null) "crash" else "killed_while_picking")
                    .put("where", pickingWhere ?: "")
                    .put("trace", trace ?: "Android closed the app while the gallery/camera was open (low memory on the phone).")
                val conn = (URL(apiBase.trimEnd('/') + "/dev/crash-report").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 8000
                    readTimeout = 8000
                    doOutput = true
                    setRequestProperty("content-type", "application/json")
                }
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
                // Reading responseCode makes the request complete before disconnecting.
                conn.responseCode
                conn.disconnect()
            }
        }.start()
    }
}
