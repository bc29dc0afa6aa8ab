/*
 * Maps a list index to the key computed for that conversation; an index outside the list throws.
 */
package com.valsarel.app.ui

import com.valsarel.app.data.Conversation

internal class ChatsItemKey(
  private val key: (Conversation) -> Any,
  private val items: List<Conversation>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
