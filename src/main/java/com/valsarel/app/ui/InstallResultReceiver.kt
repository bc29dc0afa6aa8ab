/*
 * Handles a PackageInstaller session's result broadcast and records failures in the private
 * "updates" preferences. On success it clears the stored error and calls reopenAfterUpdate. When
 * the installer needs confirmation, it launches the intent the broadcast carries. Any other status
 * becomes a message that is saved under "installError" and shown as a long toast.
 */
package com.valsarel.app.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.Toast

class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val prefs = ctx.getSharedPreferences("updates", Context.MODE_PRIVATE)
        // A missing status extra counts as STATUS_FAILURE, which falls to the else branch below.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_SUCCESS) {
            // Clearing the key keeps an earlier failure's message from lingering after a
            // successful install.
            prefs.edit().remove("installError").apply()
            reopenAfterUpdate(ctx)
            return
        }
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @Suppress("DEPRECATION")
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            // A receiver has no activity task, so NEW_TASK is needed; runCatching stops a failed
            // launch from crashing the receiver.
            if (confirm != null) runCatching { ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            return
        }
        // Turn the installer's failure status into a message for the user.
        val reason = when (status) {
            PackageInstaller.STATUS_FAILURE_BLOCKED ->
                "Android / Play Protect blocked the install. When Play Protect asks, tap \"More details\" → \"Install anyway\", or install from quillo.example/download."
            PackageInstaller.STATUS_FAILURE_CONFLICT ->
                "Android says the Quillo on this phone is an old copy signed differently. Uninstall Quillo once (Settings → Apps → Quillo → Uninstall), then install it from quillo.example/download. Log in again after – your account stays."
            PackageInstaller.STATUS_FAILURE_INVALID ->
                "The downloaded file is broken. Tap Update to download it again."
            PackageInstaller.STATUS_FAILURE_STORAGE ->
                "Not enough free space on the phone. Free some space, then tap Install."
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
                "This phone can't run this version. Write to support@quillo.example."
            PackageInstaller.STATUS_FAILURE_ABORTED ->
                "The install was cancelled. Tap Install to try again."
            else -> {
                // With no message extra, the text falls back to "error" followed by the numeric
                // status.
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                "Install failed (${msg ?: "error $status"}). Install from quillo.example/download."
            }
        }
        prefs.edit().putString("installError", reason).apply()
        // The downloaded file is broken: delete the app's own update files
        // (and nothing else) so the next update downloads them again.
        if (status == PackageInstaller.STATUS_FAILURE_INVALID) {
            // Only files with the update prefix are deleted; a null directory or listing skips
            // deletion.
            updatesDir(ctx)?.listFiles()
                ?.filter { it.name.startsWith("Vyorify-") }
                ?.forEach { it.delete() }
        }
        Toast.makeText(ctx, reason, Toast.LENGTH_LONG).show()
    }
}
