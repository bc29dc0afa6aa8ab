package com.valsarel.app.ui

// Maps an item index to the key of the item at that index.
class ItemKeyAt<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * An index outside items fails in items.get before key runs.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
