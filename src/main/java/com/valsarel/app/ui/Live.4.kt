package com.valsarel.app.ui

import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.live.LivePublisher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

private fun readFlag45(s: MutableState<Boolean>): Boolean = s.value
private fun writeFlag46(s: MutableState<Boolean>, x: Boolean) { s.value = x }

private fun readFlag52(s: MutableState<Boolean>): Boolean = s.value
private fun writeFlag53(s: MutableState<Boolean>, x: Boolean) { s.value = x }

private fun readCount55(c: MutableIntState): Int = c.intValue

private fun readIceState58(s: MutableState<PeerConnection.IceConnectionState>): PeerConnection.IceConnectionState = s.value

private fun readTrack61(s: MutableState<VideoTrack?>): VideoTrack? = s.value

private fun readText64(s: MutableState<String?>): String? = s.value

private fun readText67(s: MutableState<String?>): String? = s.value

private fun readLong70(s: MutableState<Long>): Long = s.value
private fun writeLong71(s: MutableState<Long>, x: Long) { s.value = x }

private fun readFlag73(s: MutableState<Boolean>): Boolean = s.value
private fun writeFlag74(s: MutableState<Boolean>, x: Boolean) { s.value = x }

private fun readCount76(c: MutableIntState): Int = c.intValue

private fun applyFlagAndCount80(on: Boolean, count: Int, started: MutableState<Boolean>, seenCount: MutableIntState) {
    // Both writes happen inside one posted runnable, so the flag and count from one callback
    // change together.
    writeFlag53(started, on)
    writeCount56(seenCount, count)
}

private fun applyIceState82(s: PeerConnection.IceConnectionState, iceState: MutableState<PeerConnection.IceConnectionState>) {
    writeIceState59(iceState, s)
}

// State changes are posted to the view's message queue instead of applied in the callback.
private fun postFlagAndCount81(callbackView: View, started: MutableState<Boolean>, seenCount: MutableIntState, on: Boolean, count: Int) {
    // View.post runs the runnable on the UI thread, so the state is written there, using the on
    // and count values captured when the callback fired.
    callbackView.post { applyFlagAndCount80(on, count, started, seenCount) }
}

private fun postIceState83(callbackView: View, iceState: MutableState<PeerConnection.IceConnectionState>, s: PeerConnection.IceConnectionState) {
    callbackView.post { applyIceState82(s, iceState) }
}

// Stops publishing; if a live id was set, tells the server the broadcast ended before calling onExit.
private fun endLive(
    publisher: LivePublisher,
    model: AppViewModel,
    onExit: () -> Unit,
    liveId: MutableState<String?>,
) {
    val id = readText67(liveId)
    // Clearing the id before stopping means a repeated call finds null and skips a second liveEnd
    // request.
    writeText68(liveId, null)
    publisher.stop()
    if (id != null) {
        // onExit is passed as onDone, so it runs after the end request instead of right away.
        model.run(onDone = onExit) { model.api.liveEnd(id) }
    } else {
        onExit()
    }
}

private fun runBroadcastSetup99(
    scope: CoroutineScope,
    starting: MutableState<Boolean>,
    model: AppViewModel,
    text: MutableState<String?>,
    publisher: LivePublisher,
    firstStart: MutableState<Boolean>,
    streaming: MutableState<Boolean>,
) {
    // Set before launching, so the flag is already true when the coroutine starts; startBroadcast
    // gets the same state.
    writeFlag74(starting, true)
    scope.launch { startBroadcast(model, text, publisher, firstStart, streaming, starting) }
}
