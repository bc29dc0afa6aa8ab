/*
 * Renders the home feed's nearby section as one lazy-list item: a section gap, then a suggestions
 * carousel fed from the shared HomeFeedCache, whose remove callback writes a filtered nearby list
 * back into that cache.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.valsarel.app.AppViewModel

internal class HomeFeedNearby(
    private val vm: AppViewModel,
    private val cache: HomeFeedCache,
    private val open: (Route) -> Unit,
) {

    @Composable
    fun LazyItemScope.Content() {
        SectionGap()
        val nearby = cache.nearby
        val nearbyCity = cache.nearbyCity
        // A null city gives "📍 In YOUR CITY"; "Paris" gives "📍 In PARIS".
        val nearbyCityLabel = "📍 In ${(nearbyCity ?: "your city").uppercase()}"

        // Remembered so the callback stays stable across recompositions.
        val onRemove = remember(cache) {
            { id: String -> cache.nearby = cache.nearby.filterNot { it.id == id } }
        }
        SuggestionsCarousel(
            vm,
            nearby,
            open,
            overrideLabel = nearbyCityLabel,
            onRemoveSuggestion = onRemove,
        )
    }
}
