/*
 * Collects live events and, on message, read or message_deleted events, reloads the chats screen
 * through chatsScreenLoad with the shared state holders for conversations, friends, both counters
 * and notes. Every other event type is ignored.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.Conversation
import com.valsarel.app.data.FriendEntry
import com.valsarel.app.data.LiveEvent
import com.valsarel.app.data.NoteItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class ChatsScreenEventCollector(
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val list: MutableState<List<Conversation>>,
    private val friends: MutableState<List<FriendEntry>>,
    private val waitingPartner: MutableState<Int>,
    private val toConfirm: MutableState<Int>,
    private val notes: MutableState<List<NoteItem>>,
) : FlowCollector<LiveEvent> {
    override suspend fun emit(value: LiveEvent) {
        // The type check is an exact string match, and each matching event starts its own reload,
        // so a burst of events runs several loads.
        if (value.type == "message" || value.type == "read" || value.type == "message_deleted") {
            chatsScreenLoad(scope, vm, list, friends, waitingPartner, toConfirm, notes)
        }
    }
}
