/*
 * Closes the group with the given id through the API.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel

internal suspend fun closeGroup(vm: AppViewModel, groupId: String) {
    vm.api.closeGroup(groupId)
}
