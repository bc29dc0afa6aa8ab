/*
 * Observable Compose state for one live broadcast room; readers recompose when the counters,
 * comments or ended flag change.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valsarel.app.data.LiveCommentItem

/** State of a live broadcast room: chat comments and counters. */
internal class LiveRoom {
    /**
     * Int-specialized state avoids boxing on each counter update.
     */
    var viewers by mutableIntStateOf(0)
    var hearts by mutableIntStateOf(0)
    val comments = mutableStateListOf<LiveCommentItem>()
    var ended by mutableStateOf(false)
}
