/*
 * Shows a three-page swipeable introduction once, before the app's main content, and remembers
 * that it was finished in app-private shared preferences. WelcomeGate reads that flag and renders
 * either the wrapped content or WelcomeTour. The tour's onDone callback saves the flag and flips
 * local state, so the content appears right away. Inside the tour, the pager's current page
 * decides whether Skip shows, which dot is highlighted, and whether the bottom button moves to the
 * next page or finishes.
 */
package com.valsarel.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsarel.app.ui.theme.Liber
import kotlinx.coroutines.launch

/**
 * Each page shows, top to bottom, a large emoji in a tinted rounded box, a bold heading, a
 * paragraph, and one centred line per bullet.
 */
private data class WelcomePage(val emoji: String, val title: String, val body: String, val bullets: List<String>)

/**
 * The list order is the swipe order. PAGES.size sets the pager's page count, the number of dots
 * and which index counts as last, so adding a page needs no other change here.
 */
private val PAGES = listOf(
    WelcomePage("🙈", "Your face stays private",
        "Every face in photos, videos, stories and Live is pixelated before anyone sees it – on your own phone first.",
        listOf("Screenshots and screen recording are blocked", "Chat photos can be view-once", "Location and camera details are removed")),
    WelcomePage("💞", "Real couples & singles",
        "An 18+ community for open-minded couples and singles in India. Both partners join with their own login.",
        listOf("18+ check for everyone", "\"Verified couple ✔\" after a short video check", "Report and block in one tap")),
    WelcomePage("🎉", "Meet like-minded people",
        "Make friends, chat privately, join groups and go to events made for couples and singles.",
        listOf("Friends-only chat with voice and photos", "Groups and events near you", "Consent always · no nudity · no paid meets"))
)

@Composable
fun WelcomeGate(content: @Composable () -> Unit) {
    val ctx = LocalContext.current
    /**
     * remember keeps one preferences handle across recompositions instead of looking it up on
     * every pass.
     */
    val prefs = remember { ctx.getSharedPreferences("welcome", Context.MODE_PRIVATE) }
    /**
     * Read from disk only when first composed; it is false when the key is missing, so the first
     * launch shows the tour. After that it changes only through the tour's callback.
     */
    var seen by remember { mutableStateOf(prefs.getBoolean("seen", false)) }
    /**
     * apply() saves in the background, while setting seen recomposes at once and swaps in content.
     * On the next launch the stored true skips the tour.
     */
    if (seen) content() else WelcomeTour { prefs.edit().putBoolean("seen", true).apply(); seen = true }
}

@Composable
fun WelcomeTour(onDone: () -> Unit) {
    // With three pages, the valid indexes are 0 to 2.
    val pager = rememberPagerState(pageCount = { PAGES.size })
    // animateScrollToPage is a suspend function and click handlers are not, so the Next tap
    // launches it in this composition-bound scope.
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().background(Liber.brandGradient).systemBarsPadding().padding(horizontal = 24.dp, vertical = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BrandRings(Modifier.size(30.dp))
            Spacer(Modifier.width(8.dp))
            Text("Vyorify", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
            // With three pages, Skip shows on pages 0 and 1 and is hidden on page 2, where the
            // main button already finishes. Skip calls the same onDone as finishing.
            if (pager.currentPage < PAGES.size - 1) {
                Text("Skip", color = Color.White.copy(alpha = 0.8f), modifier = Modifier.clickable(onClick = onDone).padding(8.dp))
            }
        }
        // weight(1f) gives the pager all height left after the header, dots, button and footer
        // text.
        HorizontalPager(state = pager, modifier = Modifier.weight(1f)) { i ->
            val p = PAGES[i]
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.size(110.dp).clip(RoundedCornerShape(36.dp)).background(Color.White.copy(alpha = 0.18f)), contentAlignment = Alignment.Center) {
                    Text(p.emoji, fontSize = 54.sp)
                }
                Spacer(Modifier.height(22.dp))
                Text(p.title, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
                Spacer(Modifier.height(10.dp))
                Text(p.body, color = Color.White.copy(alpha = 0.85f), textAlign = TextAlign.Center)
                Spacer(Modifier.height(20.dp))
                p.bullets.forEach { b -> Text("• $b", color = Color.White, fontSize = 14.sp, textAlign = TextAlign.Center) }
            }
        }
        // Dots
        Row(Modifier.fillMaxWidth().padding(vertical = 14.dp), horizontalArrangement = Arrangement.Center) {
            repeat(PAGES.size) { i ->
                val active = i == pager.currentPage
                // The active dot stretches to a 22 by 8 dp pill; the others stay 8 dp circles.
                Box(Modifier.padding(horizontal = 4.dp).size(if (active) 22.dp else 8.dp, 8.dp)
                    .clip(CircleShape).background(if (active) Color.White else Color.White.copy(alpha = 0.4f)))
            }
        }
        // Recomputed from currentPage on each recomposition, so it follows manual swipes as well
        // as button taps.
        val last = pager.currentPage == PAGES.size - 1
        // For example, a tap on page 0 animates to page 1, and a tap on page 2 calls onDone
        // instead of scrolling.
        Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White)
                .clickable { if (last) onDone() else scope.launch { pager.animateScrollToPage(pager.currentPage + 1) } }
                .padding(vertical = 15.dp), contentAlignment = Alignment.Center) {
            Text(if (last) "Get started" else "Next", color = Liber.roseDeep, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(6.dp))
        // Shown under the button on every page.
        Text("18+ only. By continuing you agree to be respectful and to the community rules.",
            color = Color.White.copy(alpha = 0.7f), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.fillMaxWidth())
    }
}
