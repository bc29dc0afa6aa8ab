/*
 * A file-private helper that suspends on vm.api.invitePartner with p; errors propagate.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel

private suspend fun sendInvite(vm: AppViewModel, p: String) {
    vm.api.invitePartner(p)
}
