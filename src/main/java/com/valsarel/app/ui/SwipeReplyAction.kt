/*
 * When invoked, marks the message as the reply target if the swipe went far enough, then animates
 * the swipe back to zero in either case.
 */
package com.valsarel.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import com.valsarel.app.data.ChatMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SwipeReplyAction(
    private val swipe: Animatable<Float, AnimationVector1D>,
    private val maxPx: Float,
    private val message: ChatMessage,
    private val scope: CoroutineScope,
    private val replyingTo: MutableState<ChatMessage?>,
) : () -> Unit {
    override fun invoke() {
        // The threshold is 70% of maxPx: with maxPx 100, a swipe of 70 or more selects the
        // message.
        if (swipe.value >= maxPx * 0.7f) replyingTo.value = message
        scope.launch { swipe.animateTo(0f) }
    }
}
