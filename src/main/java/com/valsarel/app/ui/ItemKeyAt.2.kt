package com.valsarel.app.ui

import com.valsarel.app.data.Suggestion

/** Key block applying [key] to the suggestion at the given index of [items]. */
class ItemKeyAt(private val key: (Suggestion) -> Any, private val items: List<Suggestion>) : (Int) -> Any {
    /**
     * Indexes into the captured list; an index outside it throws.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
