/*
 * Opens the player on the HLS URL, or the plain URL; with neither, does nothing.
 */
package com.valsarel.app.ui

import com.valsarel.app.data.MediaItem

internal class PostCardVideoOpen(
    private val m: MediaItem,
    private val open: (Route) -> Unit,
) : () -> Unit {
    override fun invoke() {
        (m.hlsUrl ?: m.url)?.let { open(Route.VideoPlayer(it)) }
    }
}
