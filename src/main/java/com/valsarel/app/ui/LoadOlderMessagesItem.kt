/*
 * Draws a full-width button item that loads the group's earlier messages. Each click launches a
 * LoadOlderMessagesTask in the given scope with the shared before cursor and message list, so the
 * click handler itself never suspends.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.GroupMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LoadOlderMessagesItem(
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val groupId: String,
    private val before: MutableState<String?>,
    private val msgs: SnapshotStateList<GroupMessage>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Keyed only on scope, vm and groupId. A new instance with the same keys keeps the first
        // lambda, which still uses the first instance's before and msgs.
        val onClick: () -> Unit = remember(scope, vm, groupId) {
            {
                scope.launch { LoadOlderMessagesTask(vm, groupId, before, msgs)() }
            }
        }
        TextButton(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Load earlier messages")
        }
    }
}
