/*
 * Draws the profile's tab strip as one lazy-list item: a divider, a row of five tappable labels,
 * then SectionGap. tabState holds the selected tab as an index into the label list. Tapping a
 * label writes its index, and the recomposition restyles the labels.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.valsarel.app.ui.theme.Liber

@Composable
internal fun LazyItemScope.ProfileTabsItem(
    tabState: MutableState<Int>
) {
    // A label's position is its tab number, so tabState 2 means "Friends". A value outside 0 to 4
    // highlights no label.
    val tabs = listOf("Posts", "About", "Friends", "Photos", "Reels")
    HorizontalDivider(color = Liber.line)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Liber.surface)
            .padding(horizontal = 8.0.dp, vertical = 8.0.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        tabs.forEachIndexed { i: Int, label: String ->
            val sel = tabState.value == i
            // clip comes before background so the 15% rose tint gets rounded corners. clickable
            // comes before padding, so the padded area also takes taps.
            Text(
                text = label,
                modifier = Modifier
                    .clip(RoundedCornerShape(20.0.dp))
                    .background(if (sel) Liber.rose.copy(alpha = 0.15f) else Color.Transparent)
                    .clickable { tabState.value = i }
                    .padding(horizontal = 14.0.dp, vertical = 8.0.dp),
                color = if (sel) Liber.rose else Liber.muted,
                fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
            )
        }
    }
    SectionGap()
}
