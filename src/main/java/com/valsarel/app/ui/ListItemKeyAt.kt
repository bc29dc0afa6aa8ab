package com.valsarel.app.ui

import com.valsarel.app.data.SearchItem

/** Key block applying [key] to the search item at the given index of [items]. */
class ListItemKeyAt(private val key: (SearchItem) -> Any, private val items: List<SearchItem>) : (Int) -> Any {
    /**
     * Indexes into the captured list; an index outside it throws.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
