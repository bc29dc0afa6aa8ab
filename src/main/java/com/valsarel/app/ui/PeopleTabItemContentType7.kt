package com.valsarel.app.ui

/** Maps a list index to the content type of the item at that index. */
private class PeopleTabItemContentType7(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Index must fall within items, or the lookup throws before contentType runs.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
