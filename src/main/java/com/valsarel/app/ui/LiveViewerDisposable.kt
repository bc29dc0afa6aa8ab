/*
 * Stops the wrapped live viewer when its Compose effect is disposed.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.valsarel.app.live.LiveViewer

internal class LiveViewerDisposable(private val viewer: LiveViewer) : DisposableEffectResult {
    override fun dispose() { viewer.stop() }
}
