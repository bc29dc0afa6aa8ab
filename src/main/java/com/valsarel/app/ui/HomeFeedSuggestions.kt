/*
 * Renders the home feed's general suggestions as one lazy-list item: a carousel over the list
 * passed in, whose removal writes a filtered list into the shared HomeFeedCache.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.Suggestion

internal class HomeFeedSuggestions(
    private val vm: AppViewModel,
    private val suggestions: List<Suggestion>,
    private val open: (Route) -> Unit,
    private val cache: HomeFeedCache,
) {

    @Composable
    fun LazyItemScope.Content() {
        // Remembered so the callback stays stable across recompositions.
        val onRemove = remember(cache, suggestions) {
            { id: String -> cache.suggestions = suggestions.filterNot { it.id == id } }
        }
        SuggestionsCarousel(vm, suggestions, open, onRemoveSuggestion = onRemove)
    }
}
