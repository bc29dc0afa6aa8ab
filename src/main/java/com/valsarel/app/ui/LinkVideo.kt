/*
 * Shows a Facebook or Instagram link post as a card: a black box sized by the link's shape, and a
 * bar below it with a button that opens the link in another app. The box shows a play placeholder
 * until the user taps it. The tap flips `playing` to true, which swaps in a WebView that loads the
 * embed URL. The WebView is kept in `webRef` so that it can be torn down when it leaves
 * composition. `looksLikeVideoLink` allows an optional scheme and at most one letters-only
 * subdomain, so "m.facebook.com/x" matches but "m.web.facebook.com/x" does not.
 */
package com.valsarel.app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.valsarel.app.data.PostLink
import com.valsarel.app.ui.theme.Liber
import kotlin.Result
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Facebook / Instagram link posts.
 *
 * These are rendered as embeds: the platform video is shown in an embedded
 * WebView, with a bar below it that always offers opening the link outside.
 * Faces are NOT hidden for these.
 */
fun looksLikeVideoLink(s: String): Boolean =
    Regex("^(https?://)?([a-z]+\\.)?(facebook\\.com|fb\\.watch|instagram\\.com)/\\S+$", RegexOption.IGNORE_CASE)
        .matches(s.trim())

/**
 * Lint would otherwise flag the JavaScript enabled on the WebView below.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun LinkVideoCard(link: PostLink) {
    // runCatching turns a failed startActivity, such as no app handling the VIEW intent, into a
    // failed Result instead of a thrown exception.
    fun openOutside(context: Context, url: String): Result<Unit> = runCatching {
        // FLAG_ACTIVITY_NEW_TASK is required when the Context passed in is not an Activity.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    val context = LocalContext.current
    // Starts false each time this card enters composition and is only ever set to true, so the
    // video never unloads while the card stays composed.
    var playing by remember { mutableStateOf(false) }
    // Any provider value other than exactly "INSTAGRAM" is labelled Facebook.
    val platform = if (link.provider == "INSTAGRAM") "Instagram" else "Facebook"
    // Reels / Instagram show tall; give them a 4:5 window. FB videos 16:9.
    val tall = link.provider == "INSTAGRAM" || link.url.contains("/reel/") || link.url.contains("/share/r/")

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Width over height, so a 360dp-wide card is 450dp tall at 0.8, or 202.5dp tall at 16:9.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(if (tall) 0.8f else 16f / 9f)
                .background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            if (!playing) {
                // Tap-to-load: don't hit the network until the user asks.
                Column(
                    Modifier.fillMaxSize().clickable { playing = true },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text("▶", color = Color.White, style = MaterialTheme.typography.displayMedium)
                    Text("Play $platform video", color = Color.White, fontWeight = FontWeight.SemiBold)
                    Text("Loads from $platform", color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall)
                }
            } else {
                // Exists only once playing is true, and holds the WebView so onDispose can reach
                // the view that AndroidView created.
                val webRef = remember { mutableStateOf<WebView?>(null) }
                // The Unit key means this is set up once per entry into composition, and its
                // dispose runs when this branch leaves it.
                DisposableEffect(Unit) {
                    onDispose {
                        // Loading about:blank before destroy ends the page and its media, and
                        // ?.apply skips all three steps if the factory never ran.
                        webRef.value?.apply { stopLoading(); loadUrl("about:blank"); destroy() }
                    }
                }
                AndroidView(
                    factory = { ctx ->
                        WebView(ctx).apply {
                            // Stored first, so disposal can find the view as soon as it exists.
                            webRef.value = this
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            // The tap on the placeholder already counts as the user's request, so
                            // the embed may start playback without another gesture.
                            settings.mediaPlaybackRequiresUserGesture = false
                            settings.allowFileAccess = false
                            settings.allowContentAccess = false
                            setBackgroundColor(android.graphics.Color.BLACK)
                            webViewClient = object : WebViewClient() {
                                // Subframe loads stay inside the embed; any
                                // main-frame navigation opens outside instead.
                                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                                    // Returning false lets the WebView load iframe navigations
                                    // itself.
                                    if (!request.isForMainFrame) return false
                                    val u = request.url.toString()
                                    // A top-level navigation, such as tapping through to the post,
                                    // is handed to another app, and returning true keeps the embed
                                    // page in place.
                                    openOutside(context, u)
                                    return true
                                }
                            }
                            // The WebView loads embedUrl, while the bar's button opens the plain
                            // link.url.
                            loadUrl(link.embedUrl)
                        }
                    },
                    modifier = Modifier.fillMaxSize()
                )
            }
        }

        // What this is, what we can't do, and one-tap escape to the app.
        Row(
            Modifier
                .fillMaxWidth()
                .background(Liber.warn.copy(alpha = 0.12f))
                .padding(start = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the label the leftover width, so the button keeps its full size at
            // the end.
            Text(
                "$platform video · faces are not hidden",
                Modifier.weight(1f), color = Liber.text,
                style = MaterialTheme.typography.bodySmall
            )
            TextButton(onClick = { openOutside(context, link.url) }) {
                Text("Open in $platform")
            }
        }
    }
}
