/*
 * Renders the empty-list placeholder inside a lazy list item, with a message chosen by the current
 * tab.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Event
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EmptyStateItem(
    private val tab: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope) = with(itemScope) {
        // Reading tab.value here recomposes the item when the tab changes; only "joined" and
        // "saved" get their own text, and any other tab value falls back to the filter hint.
        Empty(when (tab.value) {
            "joined" -> "You have not asked to join any event yet."
            "saved" -> "Tap 🔖 on an event to save it here."
            else -> "No events match. Try other filters."
        }, Icons.Filled.Event)
    }
}
