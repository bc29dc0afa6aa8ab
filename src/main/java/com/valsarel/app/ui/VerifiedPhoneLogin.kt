package com.valsarel.app.ui

import androidx.compose.runtime.MutableState

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.PhoneOtp

suspend fun verifiedPhoneLogin(vm: AppViewModel, start: PhoneOtp.Start, busy: MutableState<Boolean>) {
    try {
        // The cast throws unless start is Verified; finally still clears busy.
        val r = vm.api.phoneLogin((start as PhoneOtp.Start.Verified).idToken)
        vm.loggedIn(r.token)
    } finally { busy.value = false }
}
