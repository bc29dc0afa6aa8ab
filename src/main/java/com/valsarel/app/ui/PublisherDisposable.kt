package com.valsarel.app.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import com.valsarel.app.live.LivePublisher

// On leaving the screen, let it sleep again and stop publishing.
internal class PublisherDisposable(private val view: View, private val publisher: LivePublisher) : DisposableEffectResult {
    /**
     * The screen-on flag is cleared before stop, so it resets even if stop throws.
     */
    override fun dispose() { view.keepScreenOn = false; publisher.stop() }
}
