/*
 * Places a weighted text field and an icon button in one row inside a lazy-list item; the field
 * writes the shared query state, and the button flips the showFilters flag, which filterIcon also
 * reads to pick its tint.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.material3.IconButton

// The search field (input capped at 80 characters) plus the filter-toggle icon button.
internal class EventsSearchRow(
    private val query: MutableState<String>,
    private val showFilters: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // take(80) truncates longer input, including pasted text, so query never holds more
            // than 80 characters.
            Field(query.value, remember { { query.value = it.take(80) } }, "Search events or city", Modifier.weight(1f))
            IconButton(onClick = remember { { showFilters.value = !showFilters.value } }, content = filterIcon(showFilters))
        }
    }
}
