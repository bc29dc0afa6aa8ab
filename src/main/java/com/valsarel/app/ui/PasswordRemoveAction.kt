package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel

class PasswordRemoveAction(
    private val vm: AppViewModel,
    private val current: MutableState<String>,
) {
    /**
     * Exceptions from the call are not caught here and reach the caller.
     */
    suspend fun run() {
        // An empty current password is sent as null
        vm.api.removePassword(current.value.takeIf { it.isNotEmpty() })
    }
}
