/*
 * Declines one group invite. Inside vm.run's block it sends false to answerGroupInvite for the
 * stored invite's groupId, and it passes loadGroupsScreen with the shared screen states as onOk.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.GroupCard
import com.valsarel.app.data.GroupChatRow
import com.valsarel.app.data.GroupInvite
import kotlinx.coroutines.CoroutineScope

internal class DeclineInviteCallback(
    private val vm: AppViewModel,
    private val scope: CoroutineScope,
    private val invites: MutableState<List<GroupInvite>>,
    private val tab: MutableState<Int>,
    private val chats: MutableState<List<GroupChatRow>>,
    private val audience: MutableState<String?>,
    private val found: MutableState<List<GroupCard>>,
    private val inv: GroupInvite,
) : Function0<Unit> {
    override fun invoke() {
        // Unlike JoinInviteCallback, this sets no toast, and the shared states are only passed on
        // to loadGroupsScreen.
        vm.run(
            onOk = { loadGroupsScreen(scope, vm, invites, tab, chats, audience, found) },
            block = {
                vm.api.answerGroupInvite(inv.groupId, false)
            })
    }
}
