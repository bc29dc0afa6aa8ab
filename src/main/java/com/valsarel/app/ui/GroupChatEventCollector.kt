/*
 * Applies live events for one group to the shown message list. Events whose body carries another
 * groupId, or none, are dropped. New messages are decoded, skipped if their id is already listed,
 * appended, and then scrolled to. Deletions blank the matching message in place.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.GroupMessage
import com.valsarel.app.data.LiveEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonPrimitive

class GroupChatEventCollector(
    private val groupId: String,
    private val scope: CoroutineScope,
    private val msgs: SnapshotStateList<GroupMessage>,
    private val listState: LazyListState,
    private val vm: AppViewModel,
) : FlowCollector<LiveEvent> {
    override suspend fun emit(value: LiveEvent) {
        // Ignore events that belong to other groups
        if (value.body["groupId"]?.jsonPrimitive?.contentOrNull != groupId) {
            return
        }
        when (value.type) {
            "group_message" -> {
                val message = runCatching {
                    // A missing message field throws on the !! and malformed JSON fails decoding;
                    // runCatching turns both into null, so the event is skipped.
                    vm.api.json.decodeFromJsonElement<GroupMessage>(value.body["message"]!!)
                }.getOrNull() ?: return
                // An id already in the list is not added again, so a message delivered twice shows
                // once.
                if (msgs.any { it.id == message.id }) {
                    return
                }
                msgs.add(message)
                // In a coroutine of its own: a scroll that another one cancels must not end the collection.
                scope.launch { listState.animateScrollToItem(msgs.size) }
            }
            "group_message_deleted" -> {
                val id = value.body["messageId"]?.jsonPrimitive?.contentOrNull
                val index = msgs.indexOfFirst { it.id == id }
                if (index >= 0) {
                    // The message is replaced by a copy rather than removed, so its row keeps its
                    // position and shows as deleted.
                    msgs[index] = msgs[index].copy(text = null, deleted = true)
                }
            }
        }
    }
}
