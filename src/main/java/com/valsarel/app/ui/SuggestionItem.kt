/*
 * Renders one suggested profile from items[index] through PersonRow, the same way a search hit is
 * shown.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.Labels
import com.valsarel.app.data.Suggestion

/** One row of the suggested profiles list. */
@Composable
fun LazyItemScope.SuggestionItem(index: Int, items: List<Suggestion>, vm: AppViewModel, open: (Route) -> Unit) {
    val s = items[index]
    // If there is no category label and no city, the subtitle is an empty string.
    val sub = listOfNotNull(Labels.categories[s.category], s.city).joinToString(" · ")
    // False goes where SearchResultItem passes the item's friend flag.
    PersonRow(vm, s.handle, s.kind, s.avatarUrl, s.verified, sub, false, open, s.id)
}
