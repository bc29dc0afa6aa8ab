/*
 * Shows the Search button as a lazy list item. Pressing the button sets the filtering flag, then
 * calls search with the coroutine scope, the model and all the shared query, filter, paging and
 * result states. The state holders themselves are passed, not their current values.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.EventCard

import kotlinx.coroutines.CoroutineScope

internal class SearchButtonItem(
    private val scope: CoroutineScope,
    private val model: AppViewModel,
    private val filtering: MutableState<Boolean>,
    private val page: MutableState<Int>,
    private val tab: MutableState<String>,
    private val query: MutableState<String>,
    private val city: MutableState<String>,
    private val category: MutableState<String?>,
    private val who: MutableState<String?>,
    private val past: MutableState<Boolean>,
    private val list: MutableState<List<EventCard>>,
    private val hasMore: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) = with(itemScope) {
        // The click lambda is remembered per scope and model; it captures this item's state
        // holders and touches them only when clicked.
        PrimaryButton("Search",
            onClick = remember(scope, model) {
                {
                    // Set before search is called, so filtering is already true when search
                    // starts.
                    filtering.value = true
                    search(scope, model, page, tab, query, city, category, who, past, list, hasMore, true)
                }
            })
    }
}
