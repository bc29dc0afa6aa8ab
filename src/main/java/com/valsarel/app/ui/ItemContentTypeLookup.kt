package com.valsarel.app.ui

/**
 * Adapts a per-item content-type function to the index-based form that lazy lists use.
 */
internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
