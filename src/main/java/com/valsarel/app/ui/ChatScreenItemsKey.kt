/*
 * Gives each list position a key from its index and item.
 */
package com.valsarel.app.ui

class ChatScreenItemsKey(private val key: (Int, Any) -> Any, private val items: List<Any>) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(index, items[index])
}
