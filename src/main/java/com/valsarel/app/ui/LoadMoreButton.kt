/*
 * Shows a button that loads an older page of messages into the top of a list it shares with its
 * caller, along with a paging cursor. Each tap reads the cursor, requests that page through the
 * view model's api, prepends the new messages and stores the next cursor.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.valsarel.app.AppViewModel
import com.valsarel.app.R
import com.valsarel.app.data.ChatMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LoadMoreButton(
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val conversationId: String,
    private val msgs: SnapshotStateList<ChatMessage>,
    private val before: MutableState<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() = TextButton(
        onClick = {
            scope.launch {
                // Any failure of the request becomes null and ends the tap, so the list and the
                // cursor stay unchanged.
                val resp = runCatching {
                    vm.api.messages(conversationId, before.value)
                }.getOrNull() ?: return@launch
                // Prepend older messages, skipping any already in the list
                msgs.addAll(0, resp.items.filter { m -> msgs.none { it.id == m.id } })
                // Set only after a successful merge, so a failed tap retries the same cursor.
                before.value = resp.nextBefore
            }
        },
        modifier = Modifier.fillMaxWidth(),
        content = {
            Text(stringResource(R.string.load_more))
        },
    )
}
