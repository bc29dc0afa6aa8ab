/*
 * Checks the server for a newer build, shows an update dialog, and runs the sideload update: a
 * DownloadManager download, the "install unknown apps" permission, then a PackageInstaller
 * session. UpdateCheck runs the check on a manual tick or on a resume at least two minutes after
 * the last check, decides whether to show the dialog, and hands off to startUpdate, which enqueues
 * the download and stores its id, or to startInstall. The steps share the MutableState holders
 * that UpdateCheck passes down, plus the "updates" preferences keyed by version code, so an
 * in-flight download or a stored install error is picked up again after recomposition or a resume.
 * The required order is: download, poll until it succeeds, check the APK with finishedDownload,
 * then install.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.valsarel.app.AppViewModel
import com.valsarel.app.BuildConfig
import com.valsarel.app.ui.theme.Liber
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Pref key of the last install error, read back on resume.
private const val KEY_ERROR = "installError"

/**
 * Composable that owns all update UI state. It composes nothing until pending is set, and from
 * then on it shows a single AlertDialog whose buttons and progress area follow the download and
 * install state.
 */
@Composable
fun UpdateCheck(vm: AppViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Version offered in the dialog; null means no dialog, and composition stops at the early
    // return further down.
    val pending = remember { mutableStateOf<AppVersion?>(null) }
    // Download progress as a fraction from 0 to 1; null means no download is running. Setting it
    // to non-null starts the poll effect and disables both dialog buttons.
    val downloading = remember { mutableStateOf<Float?>(null) }
    // Message shown in red in the dialog; cleared at the start of every download or install
    // attempt.
    val error = remember { mutableStateOf<String?>(null) }
    // Update already downloaded by DownloadManager; kept so that returning from the
    // install confirmation screen can try again without re-downloading.
    val downloaded = remember { mutableStateOf<File?>(null) }
    // The user was sent to "allow from this source": install the downloaded update on resume.
    val pendingInstall = remember { mutableStateOf(false) }
    // True from a successful session start until a stored install error is seen on resume; it
    // keeps the dialog open and shows the hint to confirm on the system screen.
    val installing = remember { mutableStateOf(false) }
    // Holds installError, later_<versionCode> (snooze deadline in ms) and dl_<versionCode>
    // (DownloadManager id, -1 when absent).
    val prefs = remember { context.getSharedPreferences("updates", android.content.Context.MODE_PRIVATE) }
    // Re-check when the app returns to the foreground after 2+ minutes.
    val checkTrigger = remember { mutableStateOf(0) }
    // Wall-clock time of the last check start. It is 0 before the first check, so a resume before
    // then does not trigger a second one.
    val lastCheckMs = remember { mutableStateOf(0L) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the Lifecycle object, so the observer is re-registered only if the owner's
    // lifecycle changes. The removal in onDispose stops it from firing after the composable
    // leaves.
    androidx.compose.runtime.DisposableEffect(lifecycleOwner.lifecycle) {
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME &&
                lastCheckMs.value > 0L &&
                System.currentTimeMillis() - lastCheckMs.value > 120_000L
            ) {
                // Example: last check at t=0, resume at t=121 000 ms gives 121 000 > 120 000, so
                // the trigger is bumped and the check effect below restarts. A resume at 119 000
                // ms does nothing.
                checkTrigger.value++
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Last seen value of vm.updateCheckTick, used to tell a user-requested check from an automatic
    // one.
    val lastManual = remember { mutableStateOf(0) }
    // Restarts whenever the manual tick or the resume trigger changes. A restart cancels a check
    // still in progress.
    LaunchedEffect(vm.updateCheckTick, checkTrigger.value) {
        // Example: the tick stays 3 while checkTrigger goes from 0 to 1, so manual is false and
        // every toast below is skipped. Only a changed tick reports results to the user.
        val manual = vm.updateCheckTick != lastManual.value
        lastManual.value = vm.updateCheckTick
        lastCheckMs.value = System.currentTimeMillis()
        // Installed from Play: updates go through Play.
        if (fromPlay(context)) {
            if (manual) vm.setToast("Updates come from Google Play")
            return@LaunchedEffect
        }
        // fetchVersion blocks, so it runs on IO. Any exception (network, HTTP body, JSON) and a
        // non-success response both end as null.
        val v = runCatching { withContext(Dispatchers.IO) { fetchVersion(vm) } }.getOrNull()
        if (v == null) {
            if (manual) vm.setToast("Could not check for updates. Check the internet and try again.")
            return@LaunchedEffect
        }
        // An update counts only if its versionCode is above the running build and it has a
        // download URL. startDownload later relies on url being non-null.
        if (v.versionCode > BuildConfig.VERSION_CODE && v.url != null) {
            // A finished download of this exact version already there?
            downloaded.value = withContext(Dispatchers.IO) { finishedDownload(context, v) }
            // Brings back an install error stored earlier, so it shows as soon as the dialog opens
            // again.
            error.value = prefs.getString(KEY_ERROR, null)
            val forcedNow = 81 < v.minVersionCode
            // "Later" suppresses the dialog - except for forced updates, a ready download
            // or a manual check.
            val snoozed = prefs.getLong("later_${v.versionCode}", 0L) > System.currentTimeMillis()
            // Example: "Later" tapped an hour ago gives a deadline 23 h ahead, so snoozed is true
            // and the dialog stays hidden on an automatic check. It still opens if a verified APK
            // is already on disk or the check was manual.
            if (forcedNow || !snoozed || downloaded.value != null || manual) pending.value = v
            // In flight: open the dialog and resume the progress watching (the poll effect
            // below picks it up from here).
            if (downloaded.value == null && prefs.getLong("dl_${v.versionCode}", -1L) >= 0L) downloading.value = 0f
        } else {
            // Up to date: remove leftover update files.
            withContext(Dispatchers.IO) { cleanOld(context, keepCode = null) }
            // Leftover errors belong to an older attempt, so they are dropped once the app is
            // current.
            prefs.edit().remove(KEY_ERROR).apply()
            if (manual) vm.setToast("✓ You have the latest version (${BuildConfig.VERSION_NAME})")
        }
    }
    // Everything below, including the resume observer, exists only while a version is pending.
    val v = pending.value ?: return
    // Back on the app with the permission granted meanwhile: continue installing automatically.
    androidx.compose.runtime.DisposableEffect(lifecycleOwner) {
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                val err = prefs.getString(KEY_ERROR, null)
                if (err != null) { error.value = err; installing.value = false }
                if (pendingInstall.value) downloaded.value?.let {
                    if (it.exists() && context.packageManager.canRequestPackageInstalls()) {
                        // Runs only if the APK is still on disk and the permission is now granted.
                        // Otherwise pendingInstall stays true and the next resume tries again.
                        startInstall(prefs, context, scope, error, pendingInstall, installing, it)
                    }
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    val forced = 81 < v.minVersionCode
    // Download in progress: poll its status.
    LaunchedEffect(downloading.value != null, v.versionCode) {
        if (downloading.value == null) return@LaunchedEffect
        val dm = context.getSystemService(android.content.Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
        while (isActive) {
            // The id is re-read on each pass. A missing id (-1) means nothing is enqueued, so
            // polling stops without an error.
            val id = prefs.getLong("dl_${v.versionCode}", -1L)
            if (id < 0) { downloading.value = null; break }
            val st = withContext(Dispatchers.IO) { downloadState(dm, id) }
            when {
                // No row for the id means DownloadManager no longer knows the download, for
                // example after it was removed from the notification. This is reported as a
                // cancel.
                st == null -> {
                    prefs.edit().remove("dl_${v.versionCode}").apply()
                    downloading.value = null
                    error.value = "The download was cancelled. Tap Update to try again."
                    break
                }
                st.status == android.app.DownloadManager.STATUS_SUCCESSFUL -> {
                    prefs.edit().remove("dl_${v.versionCode}").apply()
                    // A successful status alone is not enough: the file must also parse as this
                    // package with a higher version code before the install starts.
                    val file = withContext(Dispatchers.IO) { finishedDownload(context, v) }
                    downloading.value = null
                    if (file != null) {
                        downloaded.value = file
                        startInstall(prefs, context, scope, error, pendingInstall, installing, file)
                    } else {
                        error.value = "The downloaded file is not a newer Vyorify. Tap Update to try again."
                    }
                    break
                }
                // The stored id is cleared in every terminal branch, so a later check does not
                // resume a finished or failed download.
                st.status == android.app.DownloadManager.STATUS_FAILED -> {
                    prefs.edit().remove("dl_${v.versionCode}").apply()
                    downloading.value = null
                    error.value = "Download failed (${downloadReason(st.reason)}). Tap Update to try again."
                    break
                }
                else -> {
                    // Example: 5 242 880 of 20 971 520 bytes gives 0.25, shown as 25%. When the
                    // total is not positive yet, progress stays at 0f. Polling repeats every 700
                    // ms.
                    downloading.value =
                        if (st.total > 0) (st.done.toFloat() / st.total).coerceIn(0f, 1f) else 0f
                    delay(700)
                }
            }
        }
    }
    // Dismissing by back or an outside tap is ignored while the update is forced, while a download
    // runs, or while an install is running, so the dialog cannot be lost mid-flow.
    AlertDialog(
        onDismissRequest = {
            if (!forced && downloading.value == null && !installing.value) pending.value = null
        },
        confirmButton = {
            // A complete file may already be there - install it; otherwise download first.
            val file = downloaded.value
            Button(
                onClick = {
                    if (file != null && file.exists()) startInstall(prefs, context, scope, error, pendingInstall, installing, file)
                    else startUpdate(prefs, v, error, context, vm, downloading)
                },
                enabled = downloading.value == null,
            ) { Text(if (file != null) "Install" else "Update") }
        },
        dismissButton = {
            // "Later": snooze this version for a day; forced updates cannot be snoozed.
            if (!forced) TextButton(
                onClick = {
                    prefs.edit()
                        .putLong("later_${v.versionCode}", System.currentTimeMillis() + 24L * 3600_000L)
                        .apply()
                    pending.value = null
                },
                enabled = downloading.value == null
            ) { Text("Later") }
        },
        title = { Text(if (forced) "Update required" else "Update available") },
        text = {
            Column {
                // Integer division into whole MB. Example: 15 728 640 bytes shows "15 MB", and
                // anything under 1 MiB shows "0 MB". A size of 0 or less hides the figure.
                Text(
                    "Vyorify ${v.versionName}" + if (v.sizeBytes > 0) " · ${v.sizeBytes / (1024 * 1024)} MB" else "",
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    "You have ${BuildConfig.VERSION_NAME}",
                    color = Liber.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(6.dp))
                if (forced) Text("This version is no longer supported. Please update to keep using Vyorify.")
                // One bullet per release note. The generic line below appears only when there are
                // no notes and the update is not forced.
                v.notes.forEach { Text("• $it", style = MaterialTheme.typography.bodyMedium) }
                if (v.notes.isEmpty() && !forced) Text("Improvements and fixes. Your account, chats and photos stay as they are.")
                // The progress bar and percentage appear only while downloading is non-null. The
                // percentage is truncated, so 0.999 shows 99%.
                downloading.value?.let { p ->
                    Spacer(Modifier.height(12.dp))
                    LinearProgressIndicator(progress = { p }, modifier = Modifier.fillMaxWidth())
                    Text(
                        "Downloading… ${(p * 100).toInt()}% – you can use other apps, it continues in the notification bar.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The hint is hidden once an error exists, so it never contradicts the error text
                // below it.
                if (installing.value && error.value == null) {
                    Spacer(Modifier.height(8.dp))
                    Text("Tap Install / Update on Android's screen.", style = MaterialTheme.typography.bodySmall)
                }
                error.value?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = Liber.danger, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}

// ── Update flow (download → permission → install) ─────────────

// Start or retry the install of a downloaded update. Success switches to "installing".
// Used from the dialog button, the poll and the resume observer.
fun startInstall(
    prefs: android.content.SharedPreferences,
    context: android.content.Context,
    scope: kotlinx.coroutines.CoroutineScope,
    error: MutableState<String?>,
    pendingInstall: MutableState<Boolean>,
    installing: MutableState<Boolean>,
    file: File,
) {
    // The stored error is removed together with the visible one. Otherwise the resume observer
    // would bring the old message back on the next resume.
    error.value = null
    prefs.edit().remove(KEY_ERROR).apply()
    // Without this permission the session cannot be started for a sideloaded APK, so the user is
    // sent to the per-app setting instead.
    if (!context.packageManager.canRequestPackageInstalls()) {
        // Without "allow from this source" the install cannot start: open the setting
        // directly and install on return (ON_RESUME) by itself.
        pendingInstall.value = true
        // Set before starting the settings screen, so the text is correct if the user comes back
        // without changing anything. The failure branch below replaces it with manual
        // instructions.
        error.value =
            "Turn on \"Allow from this source\" for Vyorify, then come back – the install starts by itself."
        runCatching {
            context.startActivity(
                android.content.Intent(
                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    android.net.Uri.parse("package:${context.packageName}"),
                ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.onFailure {
            error.value =
                "Open Settings → Apps → Vyorify → Install unknown apps, allow it, then tap Install."
        }
    } else {
        // pendingInstall is cleared so the resume observer does not start a second session for the
        // same file.
        pendingInstall.value = false
        // Set on the main thread before the launch, so the dialog locks at once. It stays true
        // after a successful commit, and only the failure branch here or the resume observer
        // clears it.
        installing.value = true
        scope.launch {
            // installWithSession is a blocking binder call and must not run on the main thread.
            val result = withContext(Dispatchers.IO) { runCatching { installWithSession(context, file) } }
            // Catches any exception from installWithSession, including a failed copy that has
            // already abandoned its session. The exception message is shown inside the error text.
            result.onFailure {
                installing.value = false
                error.value = "Could not start the install (${it.message ?: "error"}). Download the app from app.example/download."
            }
        }
    }
}

// Tap on Update: start the download and remember its id for the poll.
fun startUpdate(
    prefs: android.content.SharedPreferences,
    v: AppVersion,
    error: MutableState<String?>,
    context: android.content.Context,
    model: AppViewModel,
    downloading: MutableState<Float?>,
) {
    // Clears both the shown and the stored error, like startInstall, so an old message does not
    // outlive the new attempt.
    error.value = null
    prefs.edit().remove(KEY_ERROR).apply()
    // startDownload throws (for example with its "No storage" message) instead of returning a bad
    // id. That message is shown as-is when present.
    runCatching { startDownload(context, model, v) }
        .onSuccess { id ->
            prefs.edit().putLong("dl_${v.versionCode}", id).apply()
            // The id is stored before polling starts, because the poll loop reads the id from
            // prefs and would stop at once without it.
            downloading.value = 0f
        }
        .onFailure { error.value = it.message ?: "Could not start the download." }
}

// Installed from Google Play?
private fun fromPlay(ctx: android.content.Context): Boolean = runCatching {
    // On API 30 and later the install source comes from getInstallSourceInfo; older releases use
    // the deprecated getInstallerPackageName. Any exception makes the result false, so the app is
    // treated as sideloaded.
    val installer = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
        ctx.packageManager.getInstallSourceInfo(ctx.packageName).installingPackageName
    else @Suppress("DEPRECATION") ctx.packageManager.getInstallerPackageName(ctx.packageName)
    // Compares against the Play Store installer package; any other installer, or none, gives
    // false.
    installer == "com.android.vending"
}.getOrDefault(false)

// Update storage: the app's external Downloads folder.
fun updatesDir(ctx: android.content.Context): File? = ctx.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS)

/**
 * Null when external app storage is unavailable. The name pattern must match the one startDownload
 * writes and cleanOld filters on.
 */
private fun apkFile(ctx: android.content.Context, code: Int): File? =
    updatesDir(ctx)?.let { File(it, "Vyorify-$code.apk") }

// Removes leftover update files, except the APK of keepCode.
fun cleanOld(ctx: android.content.Context, keepCode: Int?) {
    // Deleted whatever keepCode is.
    File(ctx.cacheDir, "update").deleteRecursively() // old installer streams
    // With keepCode null the kept name becomes "…-null.apk", which no download has, so every
    // matching APK is deleted.
    updatesDir(ctx)
        ?.listFiles { f -> f.name.startsWith("Vyorify-") && f.name != "Vyorify-$keepCode.apk" }
        ?.forEach { it.delete() }
}

// A finished download that is actually newer than what is running - or null.
fun finishedDownload(ctx: android.content.Context, v: AppVersion): File? {
    // Returns null if external storage is unavailable, the file is missing or empty, or its
    // contents are not a newer build of this package. The file name alone does not decide it.
    val f = apkFile(ctx, v.versionCode) ?: return null
    return if (!f.exists() || f.length() <= 0 || !isNewerVyorify(ctx, f)) null else f
}

// Is the file a valid APK of this app with a higher version code?
private fun isNewerVyorify(ctx: android.content.Context, file: File): Boolean {
    // getPackageArchiveInfo yields null for a file it cannot parse; a thrown error is also treated
    // as "not newer".
    val info = runCatching { ctx.packageManager.getPackageArchiveInfo(file.path, 0) }.getOrNull() ?: return false
    // longVersionCode is used from API 28; older releases use the int field.
    val code = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) info.longVersionCode.toInt() else @Suppress("DEPRECATION") info.versionCode
    // Both checks are needed: the package must be this app, and its code must be above the running
    // one.
    return info.packageName == ctx.packageName && code > BuildConfig.VERSION_CODE
}

/**
 * Returns the DownloadManager id. It throws when no external files directory exists.
 */
private fun startDownload(ctx: android.content.Context, vm: AppViewModel, v: AppVersion): Long {
    val dir = updatesDir(ctx) ?: error("No storage for the download. Download the app from app.example/download.")
    val file = "Vyorify-${v.versionCode}.apk"
    // Removes a previous or partial file of the same name before enqueuing, so finishedDownload
    // cannot pick up a stale APK at that path.
    File(dir, file).delete()
    // v.url is non-null here because UpdateCheck only offers versions with a URL. mediaUrl turns
    // it into the URL that gets fetched.
    val req = android.app.DownloadManager.Request(android.net.Uri.parse(vm.api.mediaUrl(v.url!!)))
        .setTitle("Vyorify ${v.versionName}")
        .setDescription("Downloading the update")
        .setMimeType("application/vnd.android.package-archive")
        .setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE)
        .setAllowedOverMetered(true)
        .setAllowedOverRoaming(true)
        // App-private, automatically cleaned up on uninstall; no read permission required.
        .setDestinationInExternalFilesDir(ctx, android.os.Environment.DIRECTORY_DOWNLOADS, file)
    val dm = ctx.getSystemService(android.content.Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
    // Enqueuing returns at once; the progress and result are read back later through
    // downloadState.
    return dm.enqueue(req)
}

/**
 * Reads status, bytes so far, total size and reason for a single download id. It returns null when
 * the query gives no cursor or no row.
 */
fun downloadState(dm: android.app.DownloadManager, id: Long): DlState? {
    val c = dm.query(android.app.DownloadManager.Query().setFilterById(id)) ?: return null
    // use closes the cursor on every path, including the early return.
    c.use {
        if (!it.moveToFirst()) return null
        return DlState(
            it.getInt(it.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_STATUS)),
            it.getLong(it.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)),
            it.getLong(it.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES)),
            it.getInt(it.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_REASON)),
        )
    }
}

/**
 * Turns DownloadManager failure reasons into short user text.
 */
private fun downloadReason(r: Int): String = when (r) {
    android.app.DownloadManager.ERROR_INSUFFICIENT_SPACE -> "phone storage is full"
    android.app.DownloadManager.ERROR_DEVICE_NOT_FOUND -> "storage not found"
    android.app.DownloadManager.ERROR_CANNOT_RESUME -> "could not continue"
    // These HTTP-level failures all map to one message. Any other value, such as an HTTP status
    // given as the reason (for example 404), shows as "error 404".
    android.app.DownloadManager.ERROR_HTTP_DATA_ERROR,
    android.app.DownloadManager.ERROR_TOO_MANY_REDIRECTS,
    android.app.DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "network problem"
    else -> "error $r"
}

// Installs the APK through a PackageInstaller session; the result goes to InstallResultReceiver.
fun installWithSession(ctx: android.content.Context, file: File) {
    // Every step in this function can throw, and startInstall's runCatching turns that into the
    // dialog error.
    val installer = ctx.packageManager.packageInstaller
    // A full-install session for this package, sized to the APK, with the install reason marked as
    // user-initiated.
    val sessionId = installer.createSession(
        android.content.pm.PackageInstaller.SessionParams(
            android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL
        ).apply {
            setAppPackageName(ctx.packageName)
            setSize(file.length())
            setInstallReason(android.content.pm.PackageManager.INSTALL_REASON_USER)
        }
    )
    // use closes the session object after commit or after an abandon.
    installer.openSession(sessionId).use { session ->
        // A failed copy abandons the session, so no half-written session stays with the installer.
        runCatching { file.inputStream().use { input ->
            session.openWrite("vyorify.apk", 0, file.length()).use { out ->
                input.copyTo(out, 256 * 1024)
                // fsync makes the written bytes durable before commit reads them.
                session.fsync(out)
            }
        } }.onFailure { session.abandon(); throw it }
        // sessionId is used as the request code, so each session gets its own PendingIntent.
        // FLAG_MUTABLE on API 31 and later lets the system add the status extras to the broadcast.
        val pi = android.app.PendingIntent.getBroadcast(
            ctx, sessionId,
            android.content.Intent(ctx, InstallResultReceiver::class.java).setPackage(ctx.packageName),
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or
                (if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) android.app.PendingIntent.FLAG_MUTABLE else 0)
        )
        // commit hands the APK to the system installer. The outcome arrives later as a broadcast,
        // not as a return value.
        session.commit(pi.intentSender)
    }
}

// After the update: reopen the app. A direct (best effort) launch, plus a notification
// with a "tap to open" in case background launches are blocked.
fun reopenAfterUpdate(ctx: android.content.Context) {
    // Returns without doing anything if the package has no launcher activity.
    val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.apply {
        addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
            android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP)
    } ?: return
    // Both steps are wrapped on their own, so a blocked or failed launch still posts the
    // notification.
    runCatching { ctx.startActivity(intent) }
    runCatching {
        // The request code and the notification id are both 7001, so posting again replaces the
        // earlier notification instead of stacking a new one.
        val tap = android.app.PendingIntent.getActivity(
            ctx, 7001, intent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE,
        )
        val n = androidx.core.app.NotificationCompat.Builder(ctx, com.valsarel.app.LiberApplication.CH_UPDATES)
            .setSmallIcon(com.valsarel.app.R.drawable.ic_stat_liber)
            .setContentTitle("Vyorify updated ✓")
            .setContentText("Version ${BuildConfig.VERSION_NAME} is ready – tap to open")
            .setContentIntent(tap)
            .setAutoCancel(true)
            .setTimeoutAfter(10 * 60_000L) // disappears by itself after 10 minutes
            .build()
        // Any exception from building or posting the notification is swallowed.
        androidx.core.app.NotificationManagerCompat.from(ctx).notify(7001, n)
    }
}

// The newest release the server offers; null when it has none. Blocking: callers run it on IO.
fun fetchVersion(vm: AppViewModel): AppVersion? =
    vm.api.http.newCall(okhttp3.Request.Builder().url(vm.api.url("app/version")).build()).execute().use { r ->
        if (r.isSuccessful) vm.api.json.decodeFromString(AppVersion.serializer(), r.body!!.string()) else null
    }
