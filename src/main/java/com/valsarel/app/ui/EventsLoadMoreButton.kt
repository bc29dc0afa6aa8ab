/*
 * Renders one full-width rose ghost button as a lazy-list item and mutates the shared event-list
 * states held by its caller, passing every filter state, the result list and the more-results flag
 * on to search.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.EventCard
import com.valsarel.app.ui.theme.Liber
import kotlinx.coroutines.CoroutineScope

// "Load more": bumps the page and runs the current search again without resetting the list.
internal class EventsLoadMoreButton(
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val page: MutableState<Int>,
    private val tab: MutableState<String>,
    private val query: MutableState<String>,
    private val city: MutableState<String>,
    private val category: MutableState<String?>,
    private val who: MutableState<String?>,
    private val past: MutableState<Boolean>,
    private val list: MutableState<List<EventCard>>,
    private val hasMore: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The click lambda is remembered with only scope and vm as keys, so it keeps the state
        // holders captured when it was first created.
        GhostButton("Load more", Modifier.fillMaxWidth(), Liber.rose, remember(scope, vm) {
            {
                // The page is incremented before search runs, so search reads the new page number,
                // for example 2 after a first page of 1.
                page.value = page.value + 1
                search(scope, vm, page, tab, query, city, category, who, past, list, hasMore, false)
            }
        })
    }
}
