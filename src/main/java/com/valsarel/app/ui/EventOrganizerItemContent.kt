/*
 * Renders the lazy-list row at a given index by fetching that card from items and drawing it with
 * EventCardView.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.EventCard

internal class EventOrganizerItemContent(
    private val items: List<EventCard>,
    private val model: AppViewModel,
    private val open: (EventCard) -> Unit,
) : @Composable (LazyItemScope, @ParameterName("index") Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val card = items[index]
        // Remembered per open and card, so recompositions reuse the same click lambda.
        val onClick = remember(open, card) { { open(card) } }
        EventCardView(model, card, onClick = onClick)
    }
}
