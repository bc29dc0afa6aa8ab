package com.valsarel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.LiveItem
import com.valsarel.app.ui.theme.Liber
import kotlinx.coroutines.delay

val LiveRed = Color(0xFFE41E3F)

/** LIVE chip. */
@Composable fun LiveBadge(modifier: Modifier = Modifier) {
    Text("LIVE", fontSize = 11.sp, fontWeight = FontWeight.Bold,
        color = androidx.compose.ui.graphics.Color.White,
        modifier = modifier.clip(RoundedCornerShape(4.dp))
            .background(LiveRed).padding(horizontal = 6.dp, vertical = 2.dp))
}

/**
 * "Live now" carousel. Polls the live list every 30s, keeps the last list when a
 * poll fails, and self-hides — no empty header — whenever nothing is on air.
 */
@Composable fun LiveNowRow(vm: AppViewModel, open: (Route) -> Unit) {
    var lives by remember { mutableStateOf<List<LiveItem>>(emptyList()) }
    LaunchedEffect(Unit) {
        // The first poll runs immediately, then every 30 seconds. A failed call keeps the previous
        // list, so a network error never blanks the row, while a successful empty result hides it.
        // The loop stops when the row leaves composition.
        while (true) { lives = runCatching { vm.api.liveList() }.getOrDefault(lives); delay(30_000) }
    }
    // This returns after LaunchedEffect has been called, so polling continues while the row is
    // hidden and can bring it back.
    if (lives.isEmpty()) return
    Column(Modifier.fillMaxWidth().background(Liber.surface).padding(vertical = 10.dp)) {
        Text("Live now", style = MaterialTheme.typography.titleMedium, color = Liber.text,
            fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 14.dp))
        Spacer(Modifier.height(8.dp))
        LazyRow(
            contentPadding = PaddingValues(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Keying by id keeps each item's identity across polls. LazyRow rejects duplicate
            // keys, so ids must be unique within one list.
            items(lives, key = { it.id }) { l ->
                Column(
                    Modifier.width(82.dp).clickable { open(Route.Show(l.show_id)) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(contentAlignment = Alignment.BottomCenter) {
                        // The 3dp background-colored border is drawn first and the 2dp red border
                        // over its outer part. The result is a red ring, a 1dp gap, then the 66dp
                        // inner circle (72 minus 2×3 padding).
                        Box(
                            Modifier.padding(top = 4.dp).size(72.dp).clip(CircleShape)
                                .background(FlameEnd).border(3.dp, Liber.bg, CircleShape)
                                .border(2.dp, LiveRed, CircleShape).padding(3.dp)
                                .clip(CircleShape).background(Liber.surface),
                            contentAlignment = Alignment.Center,
                        ) {
                            // With no avatar, the first letter of the name is shown, or "?" when
                            // the name is empty.
                            if (l.avatar_url != null) AsyncImage(l.avatar_url, l.name,
                                modifier = Modifier.fillMaxSize().clip(CircleShape),
                                contentScale = ContentScale.Crop)
                            else Text(l.name.firstOrNull()?.uppercase() ?: "?",
                                color = Liber.text, fontWeight = FontWeight.Bold,
                                fontSize = MaterialTheme.typography.titleMedium.fontSize)
                        }
                        // The 22dp bottom padding lifts the badge so it overlaps the lower edge of
                        // the circle.
                        LiveBadge(modifier = Modifier.padding(bottom = 22.dp))
                    }
                    Text(l.name, color = Liber.text, style = MaterialTheme.typography.bodySmall,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 2.dp).width(76.dp))
                }
            }
        }
    }
}
