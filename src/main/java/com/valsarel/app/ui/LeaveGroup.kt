/*
 * Leaves the group through the API and leaves local state unchanged.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.GroupDetail

internal suspend fun leaveGroup(vm: AppViewModel, detail: GroupDetail) {
    vm.api.leaveGroup(detail.id)
}
