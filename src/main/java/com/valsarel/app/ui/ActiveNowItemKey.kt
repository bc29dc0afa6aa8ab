package com.valsarel.app.ui

class ActiveNowItemKey(
val key: (Any?) -> Any, val items: List<Any?>
) : Function1<Int, Any> {
/**
 * Item key for a list position; an index outside items throws.
 */
override fun invoke(index: Int): Any {
    return key(items[index])
}
}
