/*
 * When invoked, asks vm.api for a chat by the friend's profile id, then navigates to Route.Chat
 * with the returned chat's id.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.FriendEntry

internal class OpenChatAction(
    private val vm: AppViewModel,
    private val open: (Route) -> Unit,
    private val friend: FriendEntry,
) : () -> Unit {
    override fun invoke() {
        vm.run {
            val chat = vm.api.openChat(friend.profile.id)
            open(Route.Chat(chat.id))
        }
    }
}
