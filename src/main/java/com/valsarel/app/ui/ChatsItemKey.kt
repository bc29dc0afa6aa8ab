package com.valsarel.app.ui

/**
 * Adapts a per-item key function to index lookups; index must lie within items.
 */
internal class ChatsItemKey(
  private val key: (Any) -> Any,
  private val items: List<Any>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
