/*
 * Builds the per-row composable for a lazy chat list. Each instance holds the message list and two
 * shared states. Each call looks up the message at the row index and draws a bubble aligned by
 * sender. The owner flag and the actionFor state are passed unchanged to the long-press handler
 * built for that message.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.valsarel.app.data.GroupMessage
import com.valsarel.app.ui.theme.Liber

/**
 * Renders one chat row; a long press on a message that the viewer may delete (their own, or any
 * for the owner) stores it in actionFor so the caller can act on it.
 */
class GroupChatItemContent(private val items: List<GroupMessage>, private val owner: MutableState<Boolean>, private val actionFor: MutableState<GroupMessage?>): @Composable (LazyItemScope, Int) -> Unit {
    /**
     * The opt-in covers combinedClickable, which the foundation library marks as experimental.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, so the lazy list's item count has to match this list's
        // size; an index past the end throws.
        val m = items[index]
        val fromMe = m.fromMe
        // Own messages sit at the end edge and others at the start edge; both edges follow the
        // layout direction.
        val alignment = if (fromMe) Alignment.End else Alignment.Start
        Column(Modifier
            .fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = alignment,) {
            // The sender label is drawn only for other people's messages. The name comes from
            // senderName, then from shown() of the sender's handle and names, and falls back to
            // "Member" when both are null.
            if (!fromMe) Text(m.senderName ?: m.sender?.let { shown(it.handle, it.names) } ?: "Member", color = Liber.rose, style = MaterialTheme.typography.labelSmall, modifier = Modifier
                .padding(horizontal = 8.dp))
            // The bubble is at most 280dp wide. Clip comes before background so the fill takes the
            // rounded shape. Padding comes after the click modifier so the whole bubble responds
            // to presses. The empty onClick leaves taps with no action.
            Box(
                Modifier
                    .widthIn(max = 280.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(
                        if (fromMe) Liber.bubbleMine else Liber.bubble
                    )
                    .combinedClickable(onLongClick = MessageActionClick(m, owner, actionFor), onClick = {  })
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            ) {
                // A deleted message shows a fixed placeholder instead of its text; a null text
                // draws an empty bubble.
                if (m.deleted) Text("Message deleted", color = Liber.muted, style = MaterialTheme.typography.bodyMedium) else Text(m.text.orEmpty(), color = if (fromMe) Liber.onBubbleMine else Liber.text, style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}
