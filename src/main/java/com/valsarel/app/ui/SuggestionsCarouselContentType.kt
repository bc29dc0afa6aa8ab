/*
 * Turns a per-item content-type function into an index lookup on items; an index outside items
 * throws.
 */
package com.valsarel.app.ui

class SuggestionsCarouselContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
