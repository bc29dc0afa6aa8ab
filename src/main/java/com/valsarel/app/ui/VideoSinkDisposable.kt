package com.valsarel.app.ui

import androidx.compose.runtime.DisposableEffectResult
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/** Detaches the renderer from the video track when the effect is disposed. */
class VideoSinkDisposable(
    private val track: VideoTrack?,
    private val renderer: SurfaceViewRenderer?,
) : DisposableEffectResult {
    override fun dispose() {
        val t = track
        val r = renderer
        // Both must be present; any exception from removeSink is swallowed so dispose never
        // throws.
        if (t != null && r != null) runCatching { t.removeSink(r) }
    }
}
