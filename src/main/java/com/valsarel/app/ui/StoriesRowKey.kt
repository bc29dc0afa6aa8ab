/*
 * Maps a list index to the key that key computes for items[index].
 */
package com.valsarel.app.ui

class StoriesRowKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
