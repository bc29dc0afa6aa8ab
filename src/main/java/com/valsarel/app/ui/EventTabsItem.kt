/*
 * Puts the event tab chips into a chip row as one lazy list item.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.EventTabsItem(
    tab: MutableState<String>,
) {
    ChipRow {
        EventTabChips(tab)
    }
}
