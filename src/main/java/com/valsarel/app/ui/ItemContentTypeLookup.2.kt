package com.valsarel.app.ui

internal class ItemContentTypeLookup(
    private val k: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * k receives items[i] rather than i, so i must be in range.
     */
    override operator fun invoke(i: Int) = k(items[i])
}
