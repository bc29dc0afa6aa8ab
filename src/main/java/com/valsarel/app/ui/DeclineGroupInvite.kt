/*
 * Declines a group invite by calling the API's invite answer with false.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.GroupDetail

internal suspend fun declineGroupInvite(vm: AppViewModel, detail: GroupDetail) {
    vm.api.answerGroupInvite(detail.id, false)
}
