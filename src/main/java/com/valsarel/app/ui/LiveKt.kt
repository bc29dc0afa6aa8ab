package com.valsarel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsarel.app.AppViewModel
import kotlinx.coroutines.delay

/** Collects live events for [liveId] into [room] while the id stays the same. */
@Composable
private fun LiveEvents(vm: AppViewModel, liveId: String?, room: LiveRoom) {
    LaunchedEffect(liveId) {
        // A new liveId cancels the previous collection. Any work handle starts in scope ends with
        // it, so events for an old id stop there. A null id collects nothing.
        val scope = this
        if (liveId == null) return@LaunchedEffect
        vm.live.events.collect { event ->
            room.handle(event, liveId, scope, vm)
        }
    }
}

/** Comment list that scrolls to the newest comment whenever one arrives. */
@Composable
private fun CommentsOverlay(vm: AppViewModel, room: LiveRoom, modifier: Modifier) {
    val listState = rememberLazyListState()
    // Keyed on size, so this runs on additions or removals but not on in-place edits.
    LaunchedEffect(room.comments.size) {
        if (room.comments.isNotEmpty()) {
            listState.animateScrollToItem(room.comments.size - 1)
        }
    }
    LazyColumn(
        modifier = modifier.heightIn(max = 220.dp),
        state = listState,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Comment ids must be unique, because LazyColumn throws on duplicate keys.
        items(room.comments, key = { it.id }) { comment ->
            LiveCommentRow(vm, comment)
        }
    }
}

/** Plays a simple heart pulse whenever [count] changes to a positive value. */
@Composable
private fun Hearts(count: Int, modifier: Modifier) {
    var visible by remember { mutableStateOf(false) }
    // A new count cancels a pending hide, so quick changes restart the 900 ms pulse.
    LaunchedEffect(count) {
        if (count > 0) {
            visible = true
            delay(900)
            visible = false
        }
    }
    if (visible) {
        Text("\u2764\ufe0f", modifier = modifier, fontSize = 40.sp)
    }
}
