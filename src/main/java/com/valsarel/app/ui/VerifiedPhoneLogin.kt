package com.valsarel.app.ui

import androidx.compose.runtime.MutableState

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.PhoneOtp

suspend fun verifiedPhoneLogin(vm: AppViewModel, start: PhoneOtp.Start.Verified, busy: MutableState<Boolean>) {
    try {
        // finally clears busy whether or not the login succeeds.
        val r = vm.api.phoneLogin(start.idToken)
        vm.loggedIn(r.token)
    } finally { busy.value = false }
}
