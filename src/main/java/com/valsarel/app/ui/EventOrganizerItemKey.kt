package com.valsarel.app.ui

import com.valsarel.app.data.EventCard

/** Builds the key lambda that resolves an item index via the list. */
internal fun EventOrganizerItemKey(
    key: (EventCard) -> Any,
    items: List<EventCard>,
): (@ParameterName("index") Int) -> Any = { index: Int -> key(items[index]) }
