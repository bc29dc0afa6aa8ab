package com.valsarel.app.ui

import com.valsarel.app.AppViewModel

/** Sign out of this account. */
class ChooseProfileLogout(private val vm: AppViewModel) : () -> Unit {
    /**
     * Same single call as BasicsLogout, with nothing else around it.
     */
    override fun invoke() {
        vm.logout()
    }
}
