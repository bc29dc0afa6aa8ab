/*
 * Installs a horizontal drag detector that slides a message right to start a reply. Drag, end and
 * cancel go to separate handler objects that share the swipe Animatable.
 */
package com.valsarel.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import com.valsarel.app.data.ChatMessage

/**
 * Жест свайпа вправо для ответа на сообщение.
 * Если ответ недоступен, жест не обрабатывается.
 */
internal suspend fun androidx.compose.ui.input.pointer.PointerInputScope.detectSwipeToReply(
    canReply: Boolean,
    swipe: Animatable<Float, AnimationVector1D>,
    maxPx: Float,
    message: ChatMessage,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    replyingTo: MutableState<ChatMessage?>,
    haptic: androidx.compose.ui.hapticfeedback.HapticFeedback,
) {
    // Returning early leaves this pointer input with no drag handling, so horizontal drags are not
    // consumed here.
    if (!canReply) return
    // A single flag shared by onDragStart and the drag handler, so each new drag can buzz once.
    val buzzed = kotlin.jvm.internal.Ref.BooleanRef()
    // Suspends and handles one drag after another until this pointer input is cancelled.
    detectHorizontalDragGestures(
        onDragStart = { buzzed.element = false },
        onHorizontalDrag = ChatScreenSwipeDragHandler(swipe, maxPx, coroutineScope, buzzed, haptic),
        onDragEnd = SwipeReplyAction(swipe, maxPx, message, coroutineScope, replyingTo),
        onDragCancel = SwipeCancelAction(coroutineScope, swipe),
    )
}
