/*
 * Draws one crop-filled, rounded event photo tile inside a lazy list. While the photo is still
 * being processed, a status chip is shown over it. A tap resolves every photo's URL and opens the
 * photo viewer at this tile's index.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.EventImageItem
import com.valsarel.app.ui.theme.Liber

// One photo tile of an event; a tap opens the viewer on all photos at this index
@Composable
internal fun LazyItemScope.EventPhotoItem(
    photos: List<EventImageItem>,
    open: (Route) -> Unit,
    vm: AppViewModel,
    index: Int,
) {
    val item = photos[index]
    Box(
        Modifier
            .width(if (photos.size == 1) 360.dp else 300.dp)
            .aspectRatio(1.6f)
            .clip(RoundedCornerShape(14.dp))
            .let {
                val list = photos
                val model = vm
                it.clickable {
                    // Each URL goes through img at 1080; when img gives null, the raw URL is used
                    // instead, so the viewer list always matches photos one to one.
                    open(Route.PhotoViewer(list.map { p -> img(model, p.url, 1080) ?: p.url }, index))
                }
            },
    ) {
        // Unlike the viewer list, the tile passes img's result straight through, even when it is
        // null.
        NetImage(img(vm, item.url, 1080), null, Modifier.fillMaxSize().background(Liber.surfaceHigh), ContentScale.Crop)
        if (item.processing) {
            StatusChip("Pixelating faces…", Liber.warn)
        }
    }
}
