/*
 * Releases the ExoPlayer when the effect leaves composition; with a null player, disposal does
 * nothing.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class VideoPlayerDisposer(
    private val exo: ExoPlayer?,
) : DisposableEffectResult {
    override fun dispose() {
        exo?.release()
    }
}
