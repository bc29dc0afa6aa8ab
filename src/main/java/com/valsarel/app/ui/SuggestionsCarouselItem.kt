/*
 * Composes the SuggestionCard for the suggestion at a list index, passing along the view model and
 * the open and onGone callbacks.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.Suggestion

class SuggestionsCarouselItem(
    private val items: List<Suggestion>,
    private val vm: AppViewModel,
    private val open: (Suggestion) -> Unit,
    private val onGone: (Suggestion) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items is indexed directly, so index must be within its bounds.
        SuggestionCard(vm = vm, s = items[index], open = open, onGone = onGone)
    }
}
