/*
 * Wraps a view model's logout call as a no-argument function object.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel

private class LogoutAction(private val receiver: AppViewModel) : () -> Unit {
    override fun invoke() {
        receiver.logout()
    }
}
