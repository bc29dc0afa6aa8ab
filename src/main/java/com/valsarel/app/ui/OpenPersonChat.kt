package com.valsarel.app.ui

import com.valsarel.app.AppViewModel

/** Open the chat with profile [profileId] and go to it. */
suspend fun openPersonChat(vm: AppViewModel, profileId: String, open: (Route) -> Unit) {
    // Navigation waits for the server's conversation; if openChat throws, no route opens.
    val conversation = vm.api.openChat(profileId)
    open(Route.Chat(conversation.id))
}
