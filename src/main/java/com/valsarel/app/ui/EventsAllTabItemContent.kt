/*
 * Draws one card of the "all" tab's search results by its index. The click action is remembered
 * per (open, card) pair, so recomposition reuses it until either changes.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.EventCard

internal class EventsAllTabItemContent(private val items: List<EventCard>, private val vm: AppViewModel, private val open: (Route) -> Unit) {
  @Composable
  operator fun LazyItemScope.invoke(index: Int) {
    val item = items[index]
    EventCardView(vm, item, false, remember(open, item) { EventOpenClickAction(open, item) })
  }
}
