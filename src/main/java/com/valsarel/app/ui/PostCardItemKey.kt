/*
 * Builds a lazy-list key from each index and the post at that index.
 */
package com.valsarel.app.ui

import com.valsarel.app.data.PostItem

internal class PostCardItemKey(
    private val key: (Int, PostItem) -> Any,
    private val items: List<PostItem>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(p1, items[p1])
}
