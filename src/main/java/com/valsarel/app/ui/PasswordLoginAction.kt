/*
 * Logs in with who and the current password, passing the returned token to vm.loggedIn.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel

class PasswordLoginAction(
    private val vm: AppViewModel,
    private val who: String,
    private val password: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            val r = vm.api.passwordLogin(who, password.value)
            vm.loggedIn(r.token)
        } finally {
            busy.value = false
        }
    }
}
