/*
 * Renders a profile's reels as a grid of three-wide tiles inside one lazy list item, or an
 * empty-state message when there are none. The list is read from a caller-owned MutableState on
 * each composition, so replacing that state's value redraws the grid. Each tile shows the first
 * media thumbnail and a label, and a tap reports the reel's flat index and the profile id to
 * onOpen as a route.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.PostItem
import com.valsarel.app.data.PublicProfile
import com.valsarel.app.ui.theme.Liber

/**
 * Holds everything the grid needs; self only changes the empty-state wording.
 */
internal class ProfileReelsItem(
    private val self: Boolean,
    private val reelsState: MutableState<List<PostItem>>,
    private val onOpen: (Route) -> Unit,
    private val profile: PublicProfile,
    private val vm: AppViewModel,
) {
    /**
     * Being an extension on LazyItemScope, this can only be invoked from inside a lazy list item.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading value here subscribes this composable to the state, so it recomposes when the
        // list is replaced.
        val reels = reelsState.value
        if (reels.isEmpty()) {
            Empty(if (self) "Share your first reel." else "No reels yet.")
        } else {
            Column(
                modifier = Modifier
                    .background(Liber.surface)
                    .padding(2.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Three reels per row.
                reels.chunked(3).forEachIndexed { rowIndex, row ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Every row but the last has exactly three reels, so rowIndex * 3 +
                        // columnIndex is the reel's index in reels; for example row 2, column 1
                        // gives 7.
                        row.forEachIndexed { columnIndex, reel ->
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .aspectRatio(9f / 14f)
                                    .background(Color.Black)
                                    // Opens the reel by its position in the full list.
                                    .clickable { onOpen(Route.ProfileReels(profile.id, rowIndex * 3 + columnIndex)) },
                                contentAlignment = Alignment.TopStart,
                            ) {
                                // A reel with no media or no thumbUrl shows only the black
                                // background and its label.
                                reel.media.firstOrNull()?.thumbUrl?.let { thumb ->
                                    NetImage(
                                        url = img(vm, thumb),
                                        contentDescription = null,
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Crop,
                                    )
                                }
                                // Published reels show their like count, such as "▶ 12"; any other
                                // status goes through statusText with null as its second argument.
                                Text(
                                    text = "▶ " + if (reel.status == "PUBLISHED") reel.likes.toString() else statusText(reel.status, null),
                                    modifier = Modifier
                                        .align(Alignment.BottomStart)
                                        .padding(6.dp),
                                    color = Color.White,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                        // Pads a short last row with weighted spacers so its tiles keep the width
                        // of full rows; with 7 reels the last row gets one tile and two spacers.
                        repeat(3 - row.size) { Spacer(modifier = Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}
