/*
 * Draws one cell of a post's horizontal media list, either as a video tile or as a photo,
 * depending on the item's kind string. The cell fills the parent's width when photos holds exactly
 * one entry and is 300dp wide otherwise. Its height follows the item's clamped aspect ratio. Taps
 * go through remembered callback objects that receive the open navigator, so PostCardVideoOpen and
 * PostCardPhotoOpen decide where each tap leads.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.MediaItem
import com.valsarel.app.ui.theme.Liber

// A photo/video cell of the post's tappable media carousel.
internal class PostCardMediaItem(
    private val items: List<MediaItem>,
    private val photos: List<String>,
    private val open: (Route) -> Unit,
    private val vm: AppViewModel,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // index comes from the lazy list and must be a valid position in items.
        val mi = items[index]
        // Width over height is clamped to 0.7–1.6. For example, 1920×1080 gives 1.78 and is cut to
        // 1.6, and 1080×1920 gives 0.56 and is raised to 0.7. A missing size or a zero height
        // yields a square.
        val ar =
            if (mi.width != null && mi.height != null && mi.height > 0)
                (mi.width.toFloat() / mi.height).coerceIn(0.7f, 1.6f)
            else 1f
        // fillParentMaxWidth is only available on LazyItemScope, which is why this line uses
        // with(scope).
        val wMod = if (photos.size == 1) with(scope) { Modifier.fillParentMaxWidth() } else Modifier.width(300.dp)
        // Only the exact kind "VIDEO" gets the video tile; any other value falls through to the
        // photo path.
        if (mi.kind == "VIDEO") {
            Box(
                contentAlignment = Alignment.Center,
                modifier =
                    wMod.aspectRatio(ar).background(Color.Black).clickable(onClick = remember(mi, open) { PostCardVideoOpen(mi, open) }),
            ) {
                // With no thumbnail, the tile stays plain black behind the play badge.
                mi.thumbUrl?.let {
                    NetImage(
                        img(vm, it),
                        "Video",
                        Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
                Box(
                    Modifier.size(64.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.5f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("▶", color = Color.White, fontSize = 30.sp)
                }
                // The duration is shown as whole seconds in m:ss form, so 125000 ms becomes 125 s
                // and then "2:05". Minutes never roll over into hours, so 3725 s shows as "62:05".
                mi.durationMs?.let { d ->
                    val s = d / 1000
                    Text(
                        "%d:%02d".format(s / 60, s % 60),
                        style = MaterialTheme.typography.labelSmall,
                        color = Color.White,
                        modifier =
                            Modifier.align(Alignment.BottomEnd)
                                .padding(8.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .background(Color.Black.copy(alpha = 0.6f))
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                    )
                }
            }
        } else {
            NetImage(
                img(vm, mi.url),
                "Photo (faces pixelated) – tap to zoom",
                wMod.aspectRatio(ar)
                    .background(Liber.surfaceHigh)
                    .clickable(onClick = remember(open, items, index) { PostCardPhotoOpen(open, items, index) }),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
