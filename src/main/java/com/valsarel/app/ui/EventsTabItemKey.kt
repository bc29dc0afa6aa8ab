/*
 * Lets a lazy list ask for a tab result's key by position, through the given function.
 */
package com.valsarel.app.ui

import com.valsarel.app.data.EventCard

internal class EventsTabItemKey(private val key: (EventCard) -> Any, private val items: List<EventCard>) : (Int) -> Any {
  override fun invoke(i: Int): Any = key(items[i])
}
