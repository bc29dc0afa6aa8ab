/*
 * Suspends while vm.api.acceptInvitation runs; any exception reaches the caller.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel

suspend fun acceptInvitation(vm: AppViewModel) {
    vm.api.acceptInvitation()
}
