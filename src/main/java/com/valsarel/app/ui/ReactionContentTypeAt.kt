/*
 * Looks up the content type of the item at a given list index.
 */
package com.valsarel.app.ui

private class ReactionContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
