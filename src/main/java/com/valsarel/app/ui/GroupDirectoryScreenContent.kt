/*
 * Wraps the group directory's list content as a function over LazyListScope. It holds the
 * audience, found, invites, tab and chats states with the view model, scope and open callback.
 * Each call hands them all, with the given list scope, to groupDirectoryScreenContent.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.GroupCard
import com.valsarel.app.data.GroupChatRow
import com.valsarel.app.data.GroupInvite
import kotlinx.coroutines.CoroutineScope

class GroupDirectoryScreenContent(
    private val audience: MutableState<String?>,
    private val found: MutableState<List<GroupCard>>,
    private val openGroup: (String) -> Unit,
    private val invites: MutableState<List<GroupInvite>>,
    private val tab: MutableState<Int>,
    private val chats: MutableState<List<GroupChatRow>>,
    private val vm: AppViewModel,
    private val scope: CoroutineScope,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        groupDirectoryScreenContent(
            audience, found, openGroup, invites, tab, chats, vm, scope, listScope,
        )
    }
}
