/*
 * Suspends while vm.api.declineInvitation runs; any exception reaches the caller.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel

suspend fun declineInvitation(vm: AppViewModel) {
    vm.api.declineInvitation()
}
