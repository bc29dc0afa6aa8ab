package com.valsarel.app.ui

/** Maps a list index to the content type of the item at that index. */
private class PeopleTabItemContentType15(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Equal results let Compose reuse a row's composition for another item.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
