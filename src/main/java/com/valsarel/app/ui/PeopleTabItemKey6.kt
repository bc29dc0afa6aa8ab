package com.valsarel.app.ui

/** Maps a list index to the key of the item at that index. */
private class PeopleTabItemKey6(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException before key runs.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
