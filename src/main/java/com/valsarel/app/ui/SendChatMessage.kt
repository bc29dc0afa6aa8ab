/*
 * Sends a message through the API and adds the returned copy to the list. On an API error it shows
 * a toast and restores the input text.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valsarel.app.AppViewModel
import com.valsarel.app.Sounds
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.GroupMessage

internal suspend fun sendChatMessage(
    vm: AppViewModel, groupId: String, t: String,
    msgs: SnapshotStateList<GroupMessage>, listState: LazyListState,
    text: MutableState<String>,
) {
    try {
        val m = vm.api.sendGroupMessage(groupId, t)
        // The add is skipped when a message with the same id is already listed, so no duplicate
        // row appears.
        if (msgs.none { it.id == m.id }) msgs.add(m)
        Sounds.sent()
        listState.animateScrollToItem(msgs.size)
    } catch (e: ApiException) {
        // Restore the unsent text so the user can retry
        vm.setToast(e.message); text.value = t
    }
}
