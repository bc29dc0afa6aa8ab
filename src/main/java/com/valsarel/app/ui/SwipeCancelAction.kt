/*
 * When invoked, launches an animation in the given scope that returns the shared swipe offset to
 * zero.
 */
package com.valsarel.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SwipeCancelAction(
    private val scope: CoroutineScope,
    private val swipe: Animatable<Float, AnimationVector1D>,
) : () -> Unit {
    override fun invoke() {
        scope.launch { swipe.animateTo(0f) }
    }
}
