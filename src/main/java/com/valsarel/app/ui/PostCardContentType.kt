package com.valsarel.app.ui

import com.valsarel.app.data.PostItem

internal class PostCardContentType(
    private val items: List<PostItem>,
) : (Int) -> Any? {
    /**
     * An out-of-range p1 throws, even though the result never depends on it.
     */
    override fun invoke(p1: Int): Any? {
        // Only touches the list (index check); items share one content type.
        items[p1]
        return null
    }
}
