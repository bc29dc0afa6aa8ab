/*
 * Maps a list index to the key that the given function computes for that image item.
 */
package com.valsarel.app.ui

import com.valsarel.app.data.EventImageItem

internal class HostPanelItemKey(private val key: (EventImageItem) -> Any, private val items: List<EventImageItem>) : (Int) -> Any {
    /**
     * An index outside the list fails in the list lookup.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
