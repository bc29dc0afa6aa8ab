/*
 * Accepts a group invite by calling the API's invite answer with true.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.GroupDetail

internal suspend fun acceptGroupInvite(vm: AppViewModel, detail: GroupDetail) {
    vm.api.answerGroupInvite(detail.id, true)
}
