/*
 * Turns an item-based key function into an index-based one that returns key(items[i]).
 */
package com.valsarel.app.ui

class NotesRowKeyAt(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any { override fun invoke(i: Int): Any = key(items[i]) }
