package com.valsarel.app.ui

/** All items share one content type, so this always gives null. */
class ChatScreenItemsContentType(private val items: List<Any>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    // The lookup still throws on an out-of-range index, as the key function does.
    items[index]
    return null
  }
}
