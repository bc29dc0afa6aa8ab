/*
 * Maps a list index to the key of the item there.
 */
package com.valsarel.app.ui

class PeopleTopRowKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
