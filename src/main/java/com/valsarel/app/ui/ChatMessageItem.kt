/*
 * Renders one row of a chat message list. The constructor captures the screen's shared lists and
 * mutable states once, and invoke draws the message at a given index inside a lazy list item. Each
 * row looks at its neighbours to decide whether a time header goes above it and whether it closes
 * a run of bubbles. It then lays out an optional sender label, a draggable swipe-to-reply bubble,
 * a reaction chip and a read-receipt avatar. Gestures go to action objects that receive the same
 * MutableState and SnapshotStateList instances, so every row shares the reply target, action
 * sheet, photo viewer and voice playback state.
 */
package com.valsarel.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ChatMessage
import com.valsarel.app.data.Conversation
import com.valsarel.app.ui.theme.Liber

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope

/**
 * Every row drawn by one instance sees the same replyingTo, actionFor, viewing, playing, seenUpTo
 * and deliveredUpTo states, so a value one row writes, such as a new reply target, is visible
 * across the whole screen.
 */
class ChatMessageItem(
    private val items: List<ChatMessage>,
    private val visibleMsgs: List<ChatMessage>,
    private val coupleThem: Boolean,
    private val conversation: Conversation?,
    private val coroutineScope: CoroutineScope,
    private val lastSeenMine: String?,
    private val replyingTo: MutableState<ChatMessage?>,
    private val vm: AppViewModel,
    private val actionFor: MutableState<ChatMessage?>,
    private val msgs: SnapshotStateList<ChatMessage>,
    private val onOpen: (ChatMessage) -> Unit,
    private val listState: LazyListState,
    private val viewing: MutableState<ImageBitmap?>,
    private val playing: MutableState<String?>,
    private val seenUpTo: MutableState<String?>,
    private val deliveredUpTo: MutableState<String?>,
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The message is taken from items, but its neighbours come from visibleMsgs at the same
        // index, so the two lists must line up position by position.
        val m = items[index]
        val me = m.ours
        // Neighbours decide the time header above and where a run of bubbles ends.
        val prev = visibleMsgs.getOrNull(index - 1)
        val next = visibleMsgs.getOrNull(index + 1)
        // With no previous message the gap is Long.MAX_VALUE, so the first row always gets a
        // header. If minutesBetween reports 12 for messages at 09:00 and 09:12, the header is
        // shown; a result of 5 hides it.
        val gap = prev?.let { minutesBetween(it.createdAt, m.createdAt) } ?: Long.MAX_VALUE
        if (gap >= 10) {
            Text(
                text = dayClock(m.createdAt), color = Liber.muted, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // A run ends when the next message is from the other side or comes 10+ minutes later.
        val last =
            next == null ||
                next.ours != me ||
                minutesBetween(m.createdAt, next.createdAt) >= 10
        // Sender label: "Your partner" for our side's messages not sent from this user,
        // the sender's name (or gender word) for theirs in a couple chat.
        val who =
            when {
                // me marks our side of the conversation and fromMe marks this user, so a message
                // on our side that someone else sent gets the partner label.
                me && !m.fromMe -> "Your partner"
                !me && coupleThem ->
                    (m.senderName?.uppercase() ?: genderWord(m.senderGender))
                else -> null
            }
        val bubbleMine = me
        // mine is narrower than bubbleMine: it covers only this user's own live text messages,
        // which use the light text styling further down.
        val mine = me && m.fromMe && m.kind == "TEXT" && !m.deleted
        // Short text without letters or digits (emoji) is shown without a bubble background.
        val emojiOnly =
            m.kind == "TEXT" && !m.deleted &&
                (m.text?.trim() ?: "").let { it.length in 1..4 && it.none { c -> c.isLetterOrDigit() } }
        // Length counts UTF-16 chars, so one emoji made of a surrogate pair (2 chars) counts as
        // emoji-only and gets a transparent background. Three such emoji (6 chars), or any text
        // containing a letter or digit, keeps a coloured bubble.
        val bg =
            when {
                emojiOnly -> Color.Transparent
                // Live text on our side is Liber.bubbleMine when this user sent it and Liber.wine
                // when a partner on our side did. Other kinds and deleted messages fall back to
                // wine for our side and bubble for theirs.
                m.kind == "TEXT" && !m.deleted ->
                    if (bubbleMine) { if (m.fromMe) Liber.bubbleMine else Liber.wine } else Liber.bubble
                bubbleMine -> Liber.wine
                else -> Liber.bubble
            }
        // Swipe-to-reply: the bubble follows the drag; past the trigger distance the
        // message becomes the reply target and the bubble springs back.
        val swipe = remember(m.id) { Animatable(0f) }
        val haptic = LocalHapticFeedback.current
        val density = LocalDensity.current
        // The trigger is converted to pixels because the swipe offset is kept in pixels; at a
        // density of 3 it is 216 px.
        val trigger = with(density) { 72.dp.toPx() }
        // A null conversation, a deleted message or a call makes the row non-repliable, and so
        // does a conversation whose canSend is not true.
        val repliable =
            !m.deleted &&
                m.kind != "CALL" &&
                conversation?.canSend == true
        // Both swipe and the gesture handler are keyed on m.id, so a reused row never inherits
        // another message's drag offset. The handler also restarts when repliable changes.
        val bubbleMod =
            Modifier
                .pointerInput(m.id, repliable) {
                    detectSwipeToReply(repliable, swipe, trigger, m, coroutineScope, replyingTo, haptic)
                }
        Column(Modifier.fillMaxWidth(), horizontalAlignment = if (me) Alignment.End else Alignment.Start) {
            if (who != null && who.isNotBlank()) {
                Text(
                    who, color = Liber.muted, style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(horizontal = 8.dp),
                )
            }
            // The swipe-to-reply container: the bubble drags, the reply arrow shows behind it.
            Box(bubbleMod) {
                // The arrow is drawn only after a drag of more than 4 px, so slight jitter shows
                // nothing.
                if (swipe.value > 4f) {
                    Text(
                        "↩",
                        fontSize = 20.sp,
                        color = Liber.rose,
                        modifier =
                            Modifier
                                .align(Alignment.CenterStart)
                                .padding(start = 6.dp)
                                .graphicsLayer {
                                    // Alpha and scale grow with drag progress clamped to 0..1.
                                    // With a 216 px trigger and a 108 px drag, alpha is 0.5 and
                                    // scale is 0.7 + 0.3 × 0.5 = 0.85.
                                    alpha = (swipe.value / trigger).coerceIn(0f, 1f)
                                    scaleX = 0.7f + 0.3f * (swipe.value / trigger).coerceIn(0f, 1f)
                                    scaleY = scaleX
                                },
                    )
                }
                // The whole row, avatar included, shifts by the rounded pixel offset, while the
                // arrow stays fixed behind it.
                Row(
                    Modifier.offset { IntOffset(swipe.value.roundToInt(), 0) },
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // Partner messages: their small avatar sits left of the last bubble of a run;
                    // other rows reserve the same 28.dp slot so the bubbles line up.
                    if (!me) {
                        if (last && conversation != null) {
                            Avatar(
                                conversation.profile.handle,
                                conversation.profile.kind,
                                28,
                                img(vm, conversation.profile.avatarUrl),
                            )
                        } else {
                            androidx.compose.foundation.layout
                                .Spacer(Modifier.width(28.dp))
                        }
                        androidx.compose.foundation.layout
                            .Spacer(Modifier.width(8.dp))
                    }
                    // The bubble is capped at 270.dp and clipped before its background is drawn,
                    // so the colour follows the rounded corners. The inner padding comes after the
                    // click modifier, so the padded area also responds to taps.
                    Box(
                        Modifier
                            .widthIn(max = 270.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .background(bg)
                            .combinedClickable(
                                onLongClick = ChatScreenOpenActionsOnLongPress(m, actionFor),
                                // Double-tap sends a quick heart.
                                onDoubleClick = ChatScreenHeartReactAction(m, coroutineScope, vm, msgs),
                                onClick = ChatScreenNoOpAction,
                            ).padding(horizontal = 12.dp, vertical = 8.dp),
                    ) {
                        Column(horizontalAlignment = Alignment.Start) {
                            // Story replies keep a context label; on our own bubble it is drawn light.
                            storyReplyLabel(m)?.let { lbl ->
                                Text(
                                    lbl,
                                    color = if (mine) Color.White.copy(alpha = 0.8f) else Liber.muted,
                                    style = MaterialTheme.typography.labelSmall,
                                    modifier = Modifier.padding(bottom = 4.dp),
                                )
                            }
                            m.reply?.let { qt ->
                                // A tap jumps to the quoted message if it is in the list.
                                ReplyQuote(qt, mine, ChatScreenScrollToReplyAction(visibleMsgs, coroutineScope, qt, listState))
                            }
                            // playing holds a single id shared by all rows, so at most one voice
                            // message is marked as playing at a time.
                            MessageBody(
                                vm,
                                m,
                                onOpen,
                                ChatScreenOpenPhotoAction(m, coroutineScope, vm, viewing, msgs),
                                mine,
                                playing.value == m.id,
                                ChatScreenPlayVoiceAction(m, coroutineScope, playing, vm),
                            )
                            // Time inside the bubble; own messages add sent/delivered/read ticks. Calls skip it.
                            if (!m.deleted && m.kind != "CALL") {
                                // Tick codes are -1 for the partner's messages and 3 for ids with
                                // the local- prefix, checked first so a pending message never
                                // shows seen or delivered. Otherwise the code is 2 when seenUpTo
                                // is at or after createdAt, 1 when only deliveredUpTo is, and 0
                                // else. Both cut-offs are compared as strings.
                                val ticks =
                                    when {
                                        !me -> -1
                                        m.id.startsWith("local-") -> 3
                                        (seenUpTo.value ?: "") >= m.createdAt -> 2
                                        (deliveredUpTo.value ?: "") >= m.createdAt -> 1
                                        else -> 0
                                    }
                                // The light meta style is used only on own text bubbles that are
                                // not emoji-only, because emoji-only rows have no coloured
                                // background behind them.
                                MsgMeta(
                                    this@Column,
                                    m.createdAt,
                                    ticks,
                                    mine && !emojiOnly,
                                )
                            }
                        }
                    }
                }
            } // end of swipe-to-reply container
            // Reaction chip, pulled slightly up onto the bubble edge; tapping it opens the message actions.
            if (m.reactions.isNotEmpty() && !m.deleted) {
                // The 36.dp start inset equals the 28.dp avatar slot plus the 8.dp gap, so the
                // chip lines up under the partner's bubble. On our side it has no start inset and
                // sits at the end.
                Row(
                    modifier =
                        Modifier
                            .padding(start = if (me) 0.dp else 36.dp, end = 4.dp)
                            .offset(y = (-4).dp) // sit up ON the bubble edge, not floating under it
                            .clip(RoundedCornerShape(12.dp))
                            .background(Liber.surfaceHigh)
                            .clickable(onClick = ChatScreenOpenActionsAction(m, actionFor))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Emoji plus count when more than one.
                    m.reactions.forEach { r ->
                        Text("${r.emoji}${if (r.count > 1) " ${r.count}" else ""}", fontSize = 13.sp, color = if (r.mine) Liber.rose else Liber.text)
                    }
                }
            }
            // Their read receipt, shown once under the last of our messages they have seen.
            if (m.id == lastSeenMine && conversation != null) {
                // The small 16-size receipt avatar is right-aligned under the matching message. It
                // needs conversation for the profile's handle, kind and avatar.
                Row(Modifier.fillMaxWidth().padding(top = 2.dp, end = 2.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    Avatar(
                        conversation.profile.handle,
                        conversation.profile.kind,
                        16,
                        img(vm, conversation.profile.avatarUrl),
                    )
                }
            }
            // Clear gap after the last bubble of a run.
            if (last) androidx.compose.foundation.layout
                .Spacer(Modifier.height(6.dp))
        }
    }
}
