/*
 * Jumps the swipe offset straight to a fixed target without animation; run suspends, so it must be
 * called from a coroutine.
 */
package com.valsarel.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal class SwipeSnapTo(
    private val swipe: Animatable<Float, AnimationVector1D>,
    private val target: Float,
) {
    suspend fun run() {
        swipe.snapTo(target)
    }
}
