package com.valsarel.app.ui

/**
 * Returns the content type of the item at a list index. An index outside items throws.
 */
class ItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any>) : (Int) -> Any? {override fun invoke(index: Int): Any? {
    return contentType(items.get(index))
} }
