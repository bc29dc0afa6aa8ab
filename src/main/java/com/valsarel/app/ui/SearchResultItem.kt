/*
 * Renders one search hit by taking items[index] and passing its fields to PersonRow, with a
 * subtitle made from category label and city.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.Labels
import com.valsarel.app.data.SearchItem

/** One row of the search-results list, showing the matched profile's details. */
@Composable
fun LazyItemScope.SearchResultItem(index: Int, items: List<SearchItem>, vm: AppViewModel, open: (Route) -> Unit) {
    val s = items[index]
    // Absent parts are dropped, so only a city gives just the city, and both give "label · city".
    val sub = listOfNotNull(Labels.categories[s.category], s.city).joinToString(" · ")
    PersonRow(vm, s.handle, s.kind, s.avatarUrl, s.verified, sub, s.friend, open, s.id)
}
