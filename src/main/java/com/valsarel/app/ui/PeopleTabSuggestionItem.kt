/*
 * Renders the suggestion at a given lazy-list index as a SuggestionRow. The row gets a
 * RemoveSuggestion callback bound to the shared suggestions state and to that suggestion.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.Suggestion

internal class PeopleTabSuggestionItem(
    private val items: List<Suggestion>,
    private val vm: AppViewModel,
    private val open: (Route) -> Unit,
    private val suggestionsState: MutableState<List<Suggestion>?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items, or this lookup throws.
        val item = items[index]
        // RemoveSuggestion receives this exact item, so its callback acts on this row's
        // suggestion.
        SuggestionRow(vm, item, open, RemoveSuggestion(suggestionsState, item))
    }
}
