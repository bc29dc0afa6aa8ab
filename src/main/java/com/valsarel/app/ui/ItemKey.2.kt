package com.valsarel.app.ui

/**
 * Returns the key of the item at a list index. An index outside items throws
 * IndexOutOfBoundsException.
 */
class ItemKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {override fun invoke(index: Int): Any {
    return key(items.get(index))
} }
