package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.GroupCard
import com.valsarel.app.data.GroupChatRow
import com.valsarel.app.data.GroupInvite
import kotlinx.coroutines.CoroutineScope

/**
 * Content lambda for the directory list. Argument order must match groupDirectoryScreenContent,
 * because the same-typed MutableState values would swap without any compile error.
 */
class GroupDirectoryScreenContent(
    private val firstState: MutableState<String?>,
    private val secondState: MutableState<List<GroupCard>>,
    private val callback: (String) -> Unit,
    private val thirdState: MutableState<List<GroupInvite>>,
    private val fourthState: MutableState<Int>,
    private val fifthState: MutableState<List<GroupChatRow>>,
    private val vm: AppViewModel,
    private val scope: CoroutineScope,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        groupDirectoryScreenContent(
            firstState, secondState, callback, thirdState, fourthState, fifthState, vm, scope, listScope,
        )
    }
}
