package com.valsarel.app.ui

/** Maps a list index to the key of the item at that index. */
private class PeopleTabItemKey2(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Keys must be unique in the list, and index must be below items.size.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
