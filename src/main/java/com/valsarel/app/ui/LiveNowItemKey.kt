/*
 * Maps a list index to the key of the item there.
 */
package com.valsarel.app.ui

class LiveNowItemKey<T>(
    private val key: (item: T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
