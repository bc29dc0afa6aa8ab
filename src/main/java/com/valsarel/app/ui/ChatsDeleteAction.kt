/*
 * Sets the shared deleting state to this conversation when invoked, so whatever observes that
 * state reacts to it.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.data.Conversation

internal class ChatsDeleteAction(
  private val conversation: Conversation,
  private val deleting: MutableState<Conversation?>,
) : () -> Unit {
  override fun invoke() {
    deleting.value = conversation
  }
}
