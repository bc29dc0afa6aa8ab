package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.GroupDetail
import kotlinx.coroutines.CoroutineScope

/**
 * Click action for the group detail screen. Each run forwards the captured values to
 * leaveOrCloseGroup.
 */
class LeaveOrCloseGroup(
    private val vm: AppViewModel,
    private val scope: CoroutineScope,
    private val groupId: String,
    private val callback: () -> Unit,
    private val state: MutableState<Boolean>,
    private val detail: GroupDetail,
) : () -> Unit {
    override fun invoke() {
        leaveOrCloseGroup(vm, scope, groupId, callback, state, detail)
    }
}
