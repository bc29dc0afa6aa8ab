package com.valsarel.app.ui

/** Maps a list index to the key of the item at that index. */
private class PeopleTabItemKey14(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * items must be the list whose size set the lazy item count.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
