/*
 * Renders one photo of an event for the host as a centred column: a thumbnail that can be tapped
 * to make it the cover, with a Remove button under it. Both actions call methods on the
 * EventDetail with the view model and the chosen item, and pass onChange along, so the caller
 * keeps the event state.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.EventDetail
import com.valsarel.app.data.EventImageItem
import com.valsarel.app.ui.theme.Liber

@Composable
internal fun HostPanelItemContent(
    items: List<EventImageItem>,
    vm: AppViewModel,
    onChange: (EventDetail) -> Unit,
    e: EventDetail,
    i: Int,
) {
        // i must be a valid index into items; an out-of-range value throws
        // IndexOutOfBoundsException while composing.
        val item = items[i]
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The image is cropped to an 84dp rounded square. Only the cover item gets the rose
            // border, drawn with the same corner radius as the clip. Tapping runs
            // setEventCover for this item.
            NetImage(
                img(vm, item.url, 256),
                null,
                Modifier
                    .size(84.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .then(
                        if (item.cover) Modifier.border(
                            2.dp,
                            Liber.rose,
                            RoundedCornerShape(10.dp)
                        ) else Modifier
                    )
                    .clickable { e.setEventCover(vm, item, onChange) },
                ContentScale.Crop,
            )
            // Removal runs on the first tap with no confirmation, using the same item and onChange
            // as the cover tap.
            TextButton(onClick = { e.removeEventPhoto(vm, item, onChange) }) { Text("Remove", color = Liber.danger) }
        }
}
