/*
 * Looks up the item at an index and returns its content type.
 */
package com.valsarel.app.ui

class PeopleTopRowContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
