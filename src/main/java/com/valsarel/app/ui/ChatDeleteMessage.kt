/*
 * Suspends while the view model's API deletes the message by its id.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ChatMessage

internal suspend fun deleteChatMessage(viewModel: AppViewModel, message: ChatMessage) { viewModel.api.deleteMessage(message.id) }
