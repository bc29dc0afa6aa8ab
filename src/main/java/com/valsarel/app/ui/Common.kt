package com.valsarel.app.ui

import android.content.Context
import android.net.Uri
import com.valsarel.app.AppViewModel
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Shows [msg] as the app's transient message (the `toast` property's setter, callable by name). */
fun AppViewModel.setToast(msg: String?) {
    toast = msg
}

/**
 * The URL to load a server image from: server paths go through [com.valsarel.app.data.Api.mediaUrl],
 * absolute URLs stay as they are; [size] asks for a copy about that many pixels wide.
 */
fun img(vm: AppViewModel, url: String?, size: Int? = null): String? {
    if (url.isNullOrBlank()) return null
    val full = if (url.contains("://")) url else vm.api.mediaUrl(url)
    return if (size == null || size <= 0) full else full + (if ('?' in full) "&" else "?") + "w=$size"
}

/** The name a profile shows: its people's names when set, else the handle; a verified couple gets a tick. */
fun shown(handle: String, names: String?, verifiedCouple: Boolean = false): String =
    (names?.takeIf { it.isNotBlank() } ?: handle) + if (verifiedCouple) " ✔" else ""

/** How long ago an ISO-8601 instant was: "now", "5m", "3h", "2d", then the date. */
fun ago(iso: String?): String {
    val at = iso?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return ""
    val d = Duration.between(at, Instant.now())
    return when {
        d.toMinutes() < 1 -> "now"
        d.toHours() < 1 -> "${d.toMinutes()}m"
        d.toDays() < 1 -> "${d.toHours()}h"
        d.toDays() < 7 -> "${d.toDays()}d"
        else -> DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH).format(at.atZone(ZoneId.systemDefault()))
    }
}

/** A post's, reel's or story's review state in words. */
fun statusText(status: String, reason: String?): String = when (status) {
    "PROCESSING" -> "Processing…"
    "READY" -> "Ready to publish"
    "IN_REVIEW" -> "Being checked by our team"
    "REJECTED" -> "Not approved" + (reason?.let { ": $it" } ?: "")
    "PUBLISHED" -> "Published"
    else -> status.lowercase(Locale.ROOT).replace('_', ' ').replaceFirstChar { it.uppercase() }
}

/** The whole content behind [uri]; throws when it can't be opened. */
suspend fun readBytes(ctx: Context, uri: Uri): ByteArray = withContext(Dispatchers.IO) {
    ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
}
