/*
 * Calls decideChange with the change's id and true; exceptions reach the caller.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.PendingChange

suspend fun approvePendingChange(vm: AppViewModel, change: PendingChange) {
    vm.api.decideChange(change.id, true)
}
