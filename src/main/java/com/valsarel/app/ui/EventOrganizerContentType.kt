package com.valsarel.app.ui

import com.valsarel.app.data.EventCard

/** Builds the content-type lambda that resolves an item index via the list. */
internal fun EventOrganizerContentType(
    contentType: (EventCard) -> Any?,
    items: List<EventCard>,
): (@ParameterName("index") Int) -> Any? = { index: Int -> contentType(items[index]) }
