package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Inline empty state whose button switches to tab 1 to find groups. */
@Composable
internal fun LazyItemScope.GroupsEmptyItem(tab: MutableState<Int>) {
    // The button only writes the shared tab state, so the tab change happens wherever that state
    // is read.
    Empty(
        "You are not in a group yet. Find one, or make your own and invite your friends.",
        Icons.Filled.Groups,
        "Find groups",
    ) { tab.value = 1 }
}
