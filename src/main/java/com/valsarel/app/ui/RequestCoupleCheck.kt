/*
 * Requests a couple check through the API with the state's current time text.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel

internal suspend fun requestCoupleCheck(vm: AppViewModel, time: MutableState<String>) {
    vm.api.requestCoupleCheck(time.value)
}
