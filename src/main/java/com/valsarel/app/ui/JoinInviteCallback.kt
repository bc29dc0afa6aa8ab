/*
 * Accepts one group invite. Inside vm.run's block it sends true for the invite's groupId, then
 * sets vm.toast to "You joined " plus the invite name, and it passes loadGroupsScreen with the
 * shared screen states as onOk.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.GroupCard
import com.valsarel.app.data.GroupChatRow
import com.valsarel.app.data.GroupInvite
import kotlinx.coroutines.CoroutineScope

internal class JoinInviteCallback(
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
        vm.run(
            onOk = { loadGroupsScreen(scope, vm, invites, tab, chats, audience, found) },
            block = {
                vm.api.answerGroupInvite(inv.groupId, true);
                vm.toast = "You joined " + inv.name;
            })
    }
}
