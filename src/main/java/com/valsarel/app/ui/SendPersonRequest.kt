package com.valsarel.app.ui

import com.valsarel.app.AppViewModel

/** Send a request to the profile [profileId]. */
suspend fun sendPersonRequest(vm: AppViewModel, profileId: String) {
    // Nothing is returned or navigated to; any failure reaches the caller.
    vm.api.sendRequest(profileId, null)
}
