package com.valsarel.app.ui

import com.valsarel.app.data.MediaItem

internal class PostCardPhotoOpen(
    private val open: (Route) -> Unit,
    private val photos: List<MediaItem>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        // index counts every media item; the viewer's start counts only the photos before it.
        val shown = photos.filter { it.kind != "VIDEO" && it.url != null }
        open(Route.PhotoViewer(shown.map { it.url!! }, shown.indexOf(photos[index]).coerceAtLeast(0)))
    }
}
