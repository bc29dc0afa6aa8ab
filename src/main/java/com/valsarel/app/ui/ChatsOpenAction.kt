/*
 * When invoked, navigates to the chat route for the held conversation's id.
 */
package com.valsarel.app.ui

import com.valsarel.app.data.Conversation

internal class ChatsOpenAction(
  private val open: (Route) -> Unit,
  private val conversation: Conversation,
) : () -> Unit {
  override fun invoke() {
    open(Route.Chat(conversation.id))
  }
}
