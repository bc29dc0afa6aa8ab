/*
 * Joins the group through the API and replaces the state's detail with the one returned.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.GroupDetail

internal suspend fun joinGroup(vm: AppViewModel, detail: GroupDetail, state: MutableState<GroupDetail>) {
    val updated = vm.api.joinGroup(detail.id)
    state.value = updated
}
