package com.valsarel.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.unit.IntOffset

/** Сдвиг по X на текущее значение свайпа в пикселях. */
internal class ChatScreenSwipeOffset(private val swipe: Animatable<Float, AnimationVector1D>) : (androidx.compose.ui.unit.Density) -> IntOffset {
    /**
     * toInt truncates toward zero, so 12.9 px gives a 12 px shift, and Y stays 0.
     */
    override fun invoke(d: androidx.compose.ui.unit.Density) = IntOffset(swipe.value.toInt(), 0)
}
