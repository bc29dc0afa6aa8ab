/*
 * A no-argument callable object that only calls vm.logout when invoked.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel

class BasicsLogout(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() {
        vm.logout()
    }
}
