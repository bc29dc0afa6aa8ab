/*
 * Sends a request to the profile's id with no accompanying value.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.PublicProfile

internal suspend fun sendProfileRequest(vm: AppViewModel, profile: PublicProfile) {
        vm.api.sendRequest(profile.id, null)
    }
