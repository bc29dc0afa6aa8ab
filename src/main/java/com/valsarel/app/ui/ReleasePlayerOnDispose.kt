/*
 * Releases the ExoPlayer and its resources when the composition effect that holds it is disposed.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class ReleasePlayerOnDispose(
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
