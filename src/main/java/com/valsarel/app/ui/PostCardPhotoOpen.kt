package com.valsarel.app.ui

import com.valsarel.app.data.MediaItem

internal class PostCardPhotoOpen(
    private val open: (Route) -> Unit,
    private val photos: List<MediaItem>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        // index passes unchanged into the list left after dropping videos and null urls.
        open(Route.PhotoViewer(photos.filter { it.kind != "VIDEO" }.mapNotNull { it.url }, index))
    }
}
