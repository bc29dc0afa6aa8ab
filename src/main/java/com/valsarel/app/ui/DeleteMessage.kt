/*
 * Asks the API to delete one group message by its id.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.GroupMessage

internal suspend fun deleteMessage(vm: AppViewModel, groupId: String, m: GroupMessage) {
    vm.api.deleteGroupMessage(groupId, m.id)
}
