/*
 * Releases the wrapped ExoPlayer when a Compose disposable effect is disposed.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class ExoPlayerDisposable(private val exo: ExoPlayer) : DisposableEffectResult {
    override fun dispose() = exo.release()
}
