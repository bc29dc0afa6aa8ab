/*
 * Adapts a per-entry content-type function into a position-based one by reading the entry at that
 * index.
 */
package com.valsarel.app.ui

import com.valsarel.app.data.FriendEntry

internal class TagPickerContentTypeIndex(
    private val contentType: (FriendEntry) -> Any?,
    private val items: List<FriendEntry>,
) : (Int) -> Any? {
    override fun invoke(position: Int): Any? {
        return contentType(items[position])
    }
}
