/*
 * Drag callback that moves the reply swipe within its range and gives one haptic buzz per drag.
 */
package com.valsarel.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.launch

/** Обработчик горизонтального перетаскивания: двигает свайп в пределах [0, maxPx] и один раз вибрирует при достижении 70%. */
internal class ChatScreenSwipeDragHandler(
    private val swipe: Animatable<Float, AnimationVector1D>,
    private val maxPx: Float,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val buzzed: kotlin.jvm.internal.Ref.BooleanRef,
    private val haptic: androidx.compose.ui.hapticfeedback.HapticFeedback,
) : (androidx.compose.ui.input.pointer.PointerInputChange, Float) -> Unit {
    override fun invoke(change: androidx.compose.ui.input.pointer.PointerInputChange, amount: Float) {
        // Consuming the change keeps other handlers from acting on this drag, and the value is
        // clamped; for example, 100 + 40 with maxPx 120 gives 120, and leftward drags stop at 0.
        change.consume(); val nv = (swipe.value + amount).coerceIn(0f, maxPx)
        // snapTo suspends, so it has to run in a launched coroutine.
        scope.launch { swipe.snapTo(nv) }
        // The threshold is 70% of maxPx, 84 px for 120, and onDragStart resets buzzed.
        if (!buzzed.element && nv >= maxPx * 0.7f) {
            buzzed.element = true
            haptic.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.LongPress)
        }
    }
}
