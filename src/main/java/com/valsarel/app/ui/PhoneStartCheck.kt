/*
 * Starts phone verification for p and routes the result: instant verification logs in, a sent code
 * records its verification id and number, and a failure falls back to a server code on test builds
 * or shows a toast.
 */
package com.valsarel.app.ui

import android.app.Activity

import androidx.compose.runtime.MutableState

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.PhoneOtp

suspend fun phoneStartCheck(
    activity: Activity?,
    p: String,
    vm: AppViewModel,
    testBuild: Boolean,
    firebaseId: MutableState<String>,
    sentTo: MutableState<String>,
    busy: MutableState<Boolean>,
    otp: MutableState<String>,
    viaEmail: MutableState<Boolean>,
    devOtp: MutableState<String>
) {
    // A null activity skips PhoneOtp.start and is handled as a failure with an empty message.
    val start = activity?.let { PhoneOtp.start(it, p) } ?: PhoneOtp.Start.Failed("")
    when (start) {
        is PhoneOtp.Start.Verified -> vm.run { verifiedPhoneLogin(vm, start, busy) }
        is PhoneOtp.Start.CodeSent -> { firebaseId.value = start.verificationId; sentTo.value = p; busy.value = false }
        is PhoneOtp.Start.Failed -> {
            // Test builds fall back to a server-issued code when phone verification fails
            if (testBuild) serverCode(vm, sentTo, busy, otp, firebaseId, viaEmail, devOtp, p)
            else { busy.value = false; vm.setToast(start.message) }
        }
    }
}
