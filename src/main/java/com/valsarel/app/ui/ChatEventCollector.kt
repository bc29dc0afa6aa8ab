/*
 * Applies live events for one conversation to the Compose state a chat screen reads. emit drops
 * any event for another conversation, then branches on the event type. New messages are added and
 * scrolled to, typing sets a deadline, and delivered and read receipts move markers. Photo,
 * reaction and deletion events rewrite one message in place, while unknown types and undecodable
 * bodies are ignored.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ChatMessage
import com.valsarel.app.data.ChatReaction
import com.valsarel.app.data.Conversation
import com.valsarel.app.data.LiveEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class ChatEventCollector(
    private val conversationId: String,
    private val launchedEffectScope: CoroutineScope,
    private val listState: LazyListState,
    private val msgs: SnapshotStateList<ChatMessage>,
    private val vm: AppViewModel,
    private val typingUntil: MutableState<Long>,
    private val scope: CoroutineScope,
    private val seenUpTo: MutableState<String?>,
    private val deliveredUpTo: MutableState<String?>,
    private val conv: MutableState<Conversation?>,
) : FlowCollector<LiveEvent> {

    override suspend fun emit(event: LiveEvent) {
        // The id comes from the body's top level, or else from the nested message object; if
        // neither has one, null never equals conversationId and the event is dropped.
        val eventConvId = event.body["conversationId"]?.jsonPrimitive?.contentOrNull
            ?: (event.body["message"] as? JsonObject)?.get("conversationId")?.jsonPrimitive?.contentOrNull
        if (eventConvId != conversationId) return
        when (event.type) {
            "message" -> {
                // A missing message makes the !! throw inside runCatching, so it is ignored like a
                // decode failure.
                val msg = runCatching {
                    vm.api.json.decodeFromJsonElement(
                        ChatMessage.serializer(),
                        event.body["message"]!!,
                    )
                }.getOrNull() ?: return
                msgs.upsert(msg)
                // A new message resets the typing deadline to 0.
                typingUntil.value = 0L
                // In a coroutine of its own: a scroll that another one cancels must not end the collection.
                launchedEffectScope.launch { listState.animateScrollToItem(msgs.size) }
                // Only incoming messages mark the conversation read.
                if (!msg.ours) markRead(vm, scope, conversationId)
            }

            "typing" -> typingUntil.value = System.currentTimeMillis() + 4_000
            "delivered" -> {
                val at = event.body["at"]?.jsonPrimitive?.contentOrNull
                // Timestamps compare as strings, with no marker counting as empty, so the first
                // receipt is always taken and later ones only move the marker forward.
                if (at != null && at > (deliveredUpTo.value ?: "")) {
                    deliveredUpTo.value = at
                }
            }
            "read" -> {
                // Read receipt from the other participant.
                if (event.body["profileId"]?.jsonPrimitive?.contentOrNull != vm.me?.profileId) {
                    // Unlike the delivered marker, this is set without comparison, and to null
                    // when the body has no at.
                    seenUpTo.value = event.body["at"]?.jsonPrimitive?.contentOrNull
                }
            }
            "photo_opened" -> {
                val idx = msgs.indexOfFirst { it.id == event.body["messageId"]?.jsonPrimitive?.contentOrNull }
                if (idx >= 0) {
                    val photo = msgs[idx].photo
                    // The element is replaced with a copy so the list records a change; messages
                    // without a photo stay as they are.
                    if (photo != null) msgs[idx] = msgs[idx].copy(photo = photo.copy(opened = true))
                }
            }
            "chat_settings" -> {
                // A missing or non-integer value becomes 0.
                val v = event.body["disappearHours"]?.jsonPrimitive?.intOrNull ?: 0
                // If no conversation is loaded yet, the setting is not kept.
                conv.value = conv.value?.copy(disappearHours = v)
            }
            "reaction" -> {
                val messageId = event.body["messageId"]?.jsonPrimitive?.contentOrNull
                // The decoded list replaces all reactions of the message.
                val list = runCatching {
                    vm.api.json.decodeFromJsonElement(
                        ListSerializer(ChatReaction.serializer()),
                        event.body["reactions"]!!,
                    )
                }.getOrNull() ?: return
                val i = msgs.indexOfFirst { it.id == messageId }
                if (i >= 0) msgs[i] = msgs[i].copy(reactions = list)
            }
            "message_deleted" -> {
                val id = event.body["messageId"]?.jsonPrimitive?.contentOrNull
                val i = msgs.indexOfFirst { it.id == id }
                // The message stays in the list, marked deleted, with its text and photo cleared.
                if (i >= 0) msgs[i] = msgs[i].copy(text = null, deleted = true, photo = null)
            }
        }
    }
}
