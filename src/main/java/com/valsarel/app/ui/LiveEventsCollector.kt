/*
 * Applies realtime events to one live's LiveRoom as a flow collector: emit first checks the body's
 * liveId, then changes comments, hearts, viewers or the ended flag by event type.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.LiveCommentItem
import com.valsarel.app.data.LiveEvent

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Feeds the live room from the realtime events. Events are matched to this live by id, so
 * events of other lives are ignored.
 */
internal class LiveEventsCollector(
    private val liveId: String,
    private val room: LiveRoom,
    private val vm: AppViewModel,
) : FlowCollector<LiveEvent> {
    override suspend fun emit(value: LiveEvent) {
        val event = value
        // A missing liveId gives null, which never equals the non-null liveId, so the event is
        // dropped.
        if (event.body["liveId"]?.jsonPrimitive?.contentOrNull != liveId) return
        when (event.type) {
            "live_comment" -> {
                // A missing or undecodable comment is caught here and skipped.
                val c = runCatching {
                    vm.api.json.decodeFromJsonElement(
                        LiveCommentItem.serializer(), event.body["comment"]!!,
                    )
                }.getOrNull() ?: return
                // Repeats by id are ignored, so a redelivered comment shows once.
                if (room.comments.none { it.id == c.id }) room.comments.add(c)
            }
            "live_reaction" -> room.hearts++
            "live_viewers" -> event.body["viewers"]?.jsonPrimitive?.intOrNull?.let { room.viewers = it }
            "live_ended" -> room.ended = true
        }
    }
}
