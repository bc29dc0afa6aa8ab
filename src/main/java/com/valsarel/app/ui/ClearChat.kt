/*
 * Asks the view model's API to clear the given conversation's chat, suspending until that call
 * returns.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.Conversation

internal suspend fun clearChat(vm: AppViewModel, conversation: Conversation) {
  vm.api.clearChat(conversation.id)
}
