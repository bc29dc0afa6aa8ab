package com.valsarel.app.ui

// Maps a list index to the content type of the item at that index.
class ItemContentType<T>(
    private val _contentType: (item: T) -> Any?,
    private val _items: List<T>
) : (Int) -> Any? {
    /**
     * The index must lie within _items, or the lookup throws before _contentType runs.
     */
    override fun invoke(index: Int): Any? = _contentType(_items[index])
}
