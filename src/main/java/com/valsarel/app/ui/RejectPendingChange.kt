/*
 * Calls decideChange with the change's id and false; exceptions reach the caller.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.PendingChange

suspend fun rejectPendingChange(vm: AppViewModel, change: PendingChange) {
    vm.api.decideChange(change.id, false)
}
