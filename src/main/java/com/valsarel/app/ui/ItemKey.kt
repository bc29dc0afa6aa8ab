package com.valsarel.app.ui

// Maps a list index to the key of the item at that index.
class ItemKey<T>(
    private val _key: (item: T) -> Any,
    private val _items: List<T>
) : (Int) -> Any {
    /**
     * The index must lie within _items, or the lookup throws before _key runs.
     */
    override fun invoke(index: Int): Any = _key(_items[index])
}
