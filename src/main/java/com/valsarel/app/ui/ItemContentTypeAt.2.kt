package com.valsarel.app.ui

import com.valsarel.app.data.Suggestion

/** Content-type block applying [contentType] to the suggestion at the given index of [items]. */
class ItemContentTypeAt(private val contentType: (Suggestion) -> Any?, private val items: List<Suggestion>) : (Int) -> Any? {
    /**
     * Indexes into the captured list; the result may be null.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
