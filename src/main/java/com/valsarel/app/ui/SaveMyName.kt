/*
 * Saves the trimmed name through the API; a null names in the reply toasts removal, otherwise
 * shows them.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel

internal suspend fun saveMyName(vm: AppViewModel, name: MutableState<String>) {
    val r = vm.api.setMyName(name.value.trim()); vm.toast = if (r.names == null) "Name removed" else "Your profile shows: ${r.names}"
}
