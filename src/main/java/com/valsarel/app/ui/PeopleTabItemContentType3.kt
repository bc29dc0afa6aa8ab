package com.valsarel.app.ui

/** Maps a list index to the content type of the item at that index. */
private class PeopleTabItemContentType3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Rows with equal content types can reuse each other's composition.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
