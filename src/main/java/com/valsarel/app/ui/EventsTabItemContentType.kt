/*
 * Lets a lazy list ask for a tab result's content type by position, through the given function.
 */
package com.valsarel.app.ui

import com.valsarel.app.data.EventCard

internal class EventsTabItemContentType(private val contentType: (EventCard) -> Any?, private val items: List<EventCard>) : (Int) -> Any? {
  override fun invoke(i: Int): Any? = contentType(items[i])
}
