package com.valsarel.app.ui

import com.valsarel.app.data.LiveItem

/** Opens the watch view for a live. */
internal class LiveWatchClick(
    private val open: (Route) -> Unit,
    private val item: LiveItem,
) : () -> Unit {
    /**
     * Uses the item given at construction.
     */
    override fun invoke() {
        open(Route.LiveWatch(item.id))
    }
}
