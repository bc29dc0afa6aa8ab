package com.valsarel.app.ui

import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.valsarel.app.data.LiveItem
import com.valsarel.app.data.MiniProfile
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

// Small helpers for the live screens that read, write and forward values held in compose state,
// and the view callbacks that post them.

private fun liveItemOf(state: MutableState<LiveItem?>) = state.value

private fun videoTrackOf(state: MutableState<VideoTrack?>) = state.value

private fun iceStateOf(state: MutableState<PeerConnection.IceConnectionState?>) = state.value

private fun textOf(state: MutableState<String?>) = state.value

// -- state setters --

private fun setLiveItem(state: MutableState<LiveItem?>, item: LiveItem?) { state.value = item }

private fun setLiveList(state: MutableState<List<LiveItem>>, list: List<LiveItem>) { state.value = list }

private fun setComment(state: MutableState<String>, s: String) { state.value = s }

/**
 * Writes intValue directly, so the Int is stored without boxing.
 */
private fun setIntSlot(state: MutableIntState, i: Int) { state.intValue = i }

// -- Go Live state setters --

private fun setGoLiveIceState(state: MutableState<PeerConnection.IceConnectionState?>, st: PeerConnection.IceConnectionState?) { state.value = st }

private fun setGoLiveTrack(state: MutableState<VideoTrack?>, track: VideoTrack?) { state.value = track }

private fun setGoLiveText(state: MutableState<String>, s: String) { state.value = s }

internal fun setGoLiveMessage(state: MutableState<String>, s: String) { state.value = s }

private fun setOtherIntSlot(state: MutableIntState, i: Int) { state.intValue = i }

// -- Watch live state setters --

private fun setWatchTrack(state: MutableState<VideoTrack?>, track: VideoTrack?) { state.value = track }

private fun setWatchIceState(state: MutableState<PeerConnection.IceConnectionState?>, st: PeerConnection.IceConnectionState?) { state.value = st }

/**
 * Null is accepted and clears the text.
 */
private fun setWatchText(state: MutableState<String?>, s: String?) { state.value = s }

// -- view / navigation helpers --
private fun postTrack(track: VideoTrack?, state: MutableState<VideoTrack?>) = setWatchTrack(state, track)

/**
 * view.post runs the write on the main thread, so a track can be handed over from any thread; the
 * track is captured and set once the queued runnable runs.
 */
private fun onVideoTrack(view: View, state: MutableState<VideoTrack?>, track: VideoTrack) { view.post { postTrack(track, state) } }

private fun postIceState(s: PeerConnection.IceConnectionState?, state: MutableState<PeerConnection.IceConnectionState?>) = setWatchIceState(state, s)

/**
 * Same posting as for tracks, so the ICE state shown always comes from a main-thread write, in
 * arrival order.
 */
private fun onIceState(view: View, state: MutableState<PeerConnection.IceConnectionState?>, s: PeerConnection.IceConnectionState) { view.post { postIceState(s, state) } }

/**
 * Only the seller's handle goes into the route; the rest of the profile is not passed on.
 */
private fun openProfile(onNavigate: (Route) -> Unit, seller: MiniProfile) = onNavigate(Route.Profile(seller.handle))
