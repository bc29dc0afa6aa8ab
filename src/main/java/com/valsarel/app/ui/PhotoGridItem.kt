/*
 * Renders a list of photos as rows of three square, cropped thumbnails, or an empty message when
 * the list is empty. Each thumbnail loads through img with the view model and 640. Tapping a
 * thumbnail opens the photo viewer route with every URL and the tapped photo's position. The click
 * handler reads the shared state again at tap time, not the list captured while composing.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.PhotoItem
import com.valsarel.app.ui.theme.Liber

/**
 * 3-column photo grid for the profile Photos tab.
 * An empty state shows when there are no photos.
 */
@Composable
internal fun LazyItemScope.PhotoGridItem(
    photos: MutableState<List<PhotoItem>>,
    vm: AppViewModel,
    open: (Route) -> Unit
) {
    val photoList = photos.value
    // An empty list shows only the message, with no grid background or padding.
    if (photoList.isEmpty()) {
        Empty("No photos yet.")
    } else {
        Column(Modifier.background(Liber.surface).padding(2.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // chunked(3) splits seven photos into rows of 3, 3 and 1.
            for (row in photos.value.chunked(3)) {
                Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                    // Each photo shares the row width equally through weight(1f), and
                    // aspectRatio(1f) makes its height match that width.
                    for (p in row) {
                        // indexOf returns the first equal entry, so a repeated photo opens at its
                        // first position.
                        NetImage(
                            img(vm, p.url, 640), null,
                            Modifier
                                .weight(1f)
                                .aspectRatio(1f)
                                .background(Liber.surfaceHigh)
                                .clickable { val urls = photos.value.map { it.url }; open(Route.PhotoViewer(urls, photos.value.indexOf(p))) },
                            contentScale = ContentScale.Crop
                        )
                    }
                    // Pad the last row so every cell keeps a third of the width
                    for (i in row.size until 3) {
                        // A last row holding one photo gets two spacers.
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}
