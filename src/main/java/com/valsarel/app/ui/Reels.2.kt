package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.exoplayer.ExoPlayer
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.PostItem
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun readCursor(state: MutableState<String?>): String? =
    state.value

private fun readLoading(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readRefreshing(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeRefreshing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readHasMore(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeHasMore(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun loadReels(
    scope: kotlinx.coroutines.CoroutineScope,
    model: AppViewModel,
    profileId: String?,
    items: SnapshotStateList<PostItem>,
    cache: ReelsCache,
    isLoading: MutableState<Boolean>,
    cursor: MutableState<String?>,
    reset: Boolean,
): Job = scope.launch {
    writeLoading(isLoading, true)
    try {
        // A reset always starts from the first page and ignores the stored cursor.
        val activeCursor = if (reset) null else readCursor(cursor)
        val data = model.api.reels(activeCursor, profileId)
        // The list is cleared only after the fetch returns, so a failed refresh keeps the current
        // reels on screen.
        if (reset) items.clear()
        // skip reels that are already in the list
        val incoming = data.items.filter { item -> items.none { it.id == item.id } }
        items.addAll(incoming)
        writeCursor(cursor, data.nextCursor)
        cache.cursor = data.nextCursor
        cache.loaded = true
    } catch (e: ApiException) {
        model.setToast(e.message)
    } finally {
        writeLoading(isLoading, false)
    }
}

private fun readPlayer(state: MutableState<ExoPlayer?>): ExoPlayer? =
    state.value
