/*
 * Adapts a span function that takes the scope and an item into the index-based form a lazy grid
 * calls. It looks up the item at the index and casts the result to GridItemSpan.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ProfileFriendsItemsDefault3(
    private val span: (Any?, Any?) -> Any?,
    private val items: List<*>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan =
        span(p1, items[p2]) as GridItemSpan
}
