/*
 * Fetches the page of group messages before the current cursor, prepends it, and then moves the
 * cursor to the page's nextBefore. A failed request leaves both the list and the cursor unchanged.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.GroupMessage

class LoadOlderMessagesTask(
    private val vm: AppViewModel,
    private val groupId: String,
    private val before: MutableState<String?>,
    private val msgs: SnapshotStateList<GroupMessage>,
) {
    suspend operator fun invoke() {
        val resp = runCatching { vm.api.groupMessages(groupId, before.value) }.getOrNull()
        if (resp != null) {
            // Prepend only messages that are not already shown
            msgs.addAll(0, resp.items.filter { m -> msgs.none { it.id == m.id } })
            before.value = resp.nextBefore
        }
    }
}
