/*
 * Click callback for section rows; it gives onOpen the page route of the captured event.
 */
package com.valsarel.app.ui

import com.valsarel.app.data.EventCard

internal class EventOpenSectionAction(
    private val onOpen: (Route) -> Unit,
    private val event: EventCard,
) : () -> Unit {
    override fun invoke() {
        onOpen(Route.EventPage(event.id))
    }
}
