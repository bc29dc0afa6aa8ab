/*
 * Renders the home feed's nearby section as one lazy-list item, the city-labelled carousel
 * followed by a section gap.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.valsarel.app.AppViewModel

internal class HomeFeedNearbyWithGap(
    private val vm: AppViewModel,
    private val cache: HomeFeedCache,
    private val open: (Route) -> Unit,
) {

    @Composable
    fun LazyItemScope.Content() {
        val nearby = cache.nearby
        val nearbyCity = cache.nearbyCity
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
        SectionGap()
    }
}
