/*
 * Turns a per-entry key function into a position lookup; position must lie within items.
 */
package com.valsarel.app.ui

import com.valsarel.app.data.FriendEntry

internal class TagPickerKeyIndex(
    private val key: (FriendEntry) -> Any,
    private val items: List<FriendEntry>,
) : (Int) -> Any {
    override fun invoke(position: Int): Any {
        return key(items[position])
    }
}
