/*
 * Draws the event card at a given index of a section and opens that event's page when clicked.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.EventCard

internal class EventSectionItem(
    private val items: List<EventCard>,
    private val vm: AppViewModel,
    private val onOpen: (Route) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException if index falls outside items.
        val card = items[index]
        // Keyed on onOpen and card, so a new callback is built only when either one changes.
        val onClick = remember(onOpen, card) {
            EventOpenSectionAction(onOpen, card)
        }
        EventCardView(vm, card, false, onClick)
    }
}
