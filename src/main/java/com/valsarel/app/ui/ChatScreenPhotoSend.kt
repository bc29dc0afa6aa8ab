package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.valsarel.app.AppViewModel
import com.valsarel.app.Sounds
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.ChatMessage

/** Sends a photo, optionally as view-once and with faces hidden, and scrolls
 *  to it. When face hiding was asked for but the API reports facesHidden = 0,
 *  the user gets a short notice that the photo went out unchanged. */
suspend fun sendPhoto(vm: AppViewModel, conversationId: String, b: ByteArray, once: Boolean, hide: Boolean, listState: LazyListState, msgs: SnapshotStateList<ChatMessage>, replyingTo: MutableState<ChatMessage?>) {
  // The reply target is read first, then cleared before the network call, so the bar drops it even
  // when sending fails.
  val reply = replyingTo.value
  val replyTo = reply?.id
  replyingTo.value = null
  try {
    val msg = vm.api.sendChatPhoto(conversationId, b, once, replyTo, hide)
    msgs.upsert(msg)
    Sounds.sent()
    // A message with no photo fails the == 0 check, so no notice is shown. It comes before the
    // scroll, which the live copy of the message may cancel.
    if (hide && msg.photo?.facesHidden == 0) vm.setToast("No face found in this photo – sent as it is")
    listState.animateScrollToItem(msgs.size)
  } catch (e: ApiException) {
    vm.setToast(e.message)
  }
}
