package com.valsarel.app.ui

import com.valsarel.app.data.SearchItem

/** Content-type block applying [contentType] to the search item at the given index of [items]. */
class ListItemContentTypeAt(private val contentType: (SearchItem) -> Any?, private val items: List<SearchItem>) : (Int) -> Any? {
    /**
     * Indexes into the captured list; the result may be null.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
