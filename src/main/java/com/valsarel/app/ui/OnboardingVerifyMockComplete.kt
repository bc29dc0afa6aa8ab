package com.valsarel.app.ui

import com.valsarel.app.AppViewModel

/**
 * Starts a verification and completes it right away through the mock endpoint.
 */
suspend fun onboardingVerifyMockComplete(vm: AppViewModel) {
    val check = vm.api.startVerification()
    // A missing verificationId fails with IllegalStateException before the mock call.
    vm.api.mockCompleteVerification(check.verificationId ?: error("no check"))
}
