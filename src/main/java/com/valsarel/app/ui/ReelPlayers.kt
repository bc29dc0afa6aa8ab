package com.valsarel.app.ui

import android.content.Context

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

import com.valsarel.app.LiteMode

import okhttp3.OkHttpClient

/**
 * Two reusable ExoPlayers: one plays the current reel, the other preloads the next. On swipe
 * they swap roles, so the incoming reel starts from an already prepared player.
 * When [LiteMode] disables video preloading, the next clip isn't prepared ahead of time.
 */
class ReelPlayers(private val ctx: Context, private val http: OkHttpClient) {
    private fun make(): ExoPlayer = ExoPlayer.Builder(ctx)
        .setMediaSourceFactory(DefaultMediaSourceFactory(OkHttpDataSource.Factory(http)))
        .setLoadControl(
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(2500, 15000, 250, 500)
                .build()
        )
        .build().apply { repeatMode = Player.REPEAT_MODE_ONE }
    private var current = make()
    private var spare = make()
    private var currentUrl: String? = null
    private var spareUrl: String? = null

    /** Make [url] the playing reel (prewarming [next]); returns the player to render. */
    fun show(url: String?, next: String?, volume: Float): ExoPlayer {
        if (url == null) {
            current.stop(); currentUrl = null
        } else if (url != currentUrl) {
            if (url == spareUrl) {
                // Players and URLs swap together so currentUrl always describes current.
                val t = current; current = spare; spare = t
                val tu = currentUrl; currentUrl = spareUrl; spareUrl = tu
                t.playWhenReady = false
                // The outgoing player is rewound, so swiping back to it starts from the beginning.
                spare.seekTo(0)
            } else {
                current.setMediaItem(MediaItem.fromUri(url)); current.prepare(); currentUrl = url
            }
        }
        current.volume = volume
        current.playWhenReady = true
        // LiteMode controls preloading of the next clip (data-saver).
        if (next != null && next != spareUrl && next != currentUrl && LiteMode.preloadVideo) {
            spare.setMediaItem(MediaItem.fromUri(next)); spare.prepare(); spareUrl = next
        }
        // The spare stays muted and paused, so a preloaded clip is never heard.
        spare.volume = 0f
        spare.playWhenReady = false
        return current
    }

    fun release() {
        current.release()
        spare.release()
    }
}
