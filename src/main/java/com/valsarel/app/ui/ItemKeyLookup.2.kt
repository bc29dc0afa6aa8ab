package com.valsarel.app.ui

internal class ItemKeyLookup(
    private val k: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * i must be within items; k receives the item, not the index.
     */
    override operator fun invoke(i: Int) = k(items[i])
}
