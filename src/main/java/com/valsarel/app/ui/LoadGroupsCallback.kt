/*
 * Callback that reruns loadGroupsScreen with the scope, view model and the invites, tab, chats,
 * audience and found states it was built with. A caller can then trigger a reload without holding
 * those values itself.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.GroupCard
import com.valsarel.app.data.GroupChatRow
import com.valsarel.app.data.GroupInvite
import kotlinx.coroutines.CoroutineScope

internal class LoadGroupsCallback(
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val invites: MutableState<List<GroupInvite>>,
    private val tab: MutableState<Int>,
    private val chats: MutableState<List<GroupChatRow>>,
    private val audience: MutableState<String?>,
    private val found: MutableState<List<GroupCard>>,
) : Function0<Unit> {
    override fun invoke() {
        loadGroupsScreen(scope, vm, invites, tab, chats, audience, found);
    }
}
