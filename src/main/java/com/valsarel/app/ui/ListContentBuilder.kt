/*
 * Holds thirteen MutableState values, a coroutine scope, the view model and a result callback, and
 * acts as a (LazyListScope) function. It builds list content by passing all of them, plus the
 * LazyListScope it receives, to listContent.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.EventCard
import com.valsarel.app.data.EventExplore
import com.valsarel.app.data.EventPermissions
import kotlinx.coroutines.CoroutineScope

class ListContentBuilder(
    val query: MutableState<String>,
    val showFilters: MutableState<Boolean>,
    val city: MutableState<String>,
    val category: MutableState<String?>,
    val perms: MutableState<EventPermissions?>,
    val who: MutableState<String?>,
    val past: MutableState<Boolean>,
    val tab: MutableState<String>,
    val scope: CoroutineScope,
    val model: AppViewModel,
    val filtering: MutableState<Boolean>,
    val page: MutableState<Int>,
    val list: MutableState<List<EventCard>>,
    val hasMore: MutableState<Boolean>,
    val explore: MutableState<EventExplore?>,
    val onResult: (String) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        listContent(
            query, showFilters, city, category, perms, who, past, tab,
            scope, model, filtering, page, list, hasMore, explore, onResult, listScope,
        )
    }
}
