/*
 * Fades a layer in as the reply swipe grows.
 */
package com.valsarel.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal class ChatScreenSwipeAlpha(private val swipe: Animatable<Float, AnimationVector1D>, private val maxPx: Float) : (androidx.compose.ui.graphics.GraphicsLayerScope) -> Unit {
    /**
     * Alpha is swipe over maxPx, clamped to 0..1; for example, 30 of 120 px gives 0.25, and 150 px
     * gives 1.
     */
    override fun invoke(g: androidx.compose.ui.graphics.GraphicsLayerScope) { g.alpha = (swipe.value / maxPx).coerceIn(0f, 1f) }
}
