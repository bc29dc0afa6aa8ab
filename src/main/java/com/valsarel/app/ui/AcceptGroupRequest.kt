/*
 * Approves a row's join request through the API, then puts the returned group detail into the
 * state so its readers see the change.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.GroupDetail
import com.valsarel.app.data.GroupRequestRow

internal suspend fun acceptGroupRequest(
    vm: AppViewModel, detail: GroupDetail, row: GroupRequestRow,
    state: MutableState<GroupDetail>,
) {
    val updated = vm.api.decideGroupMember(detail.id, row.profile.id, true)
    state.value = updated
}
