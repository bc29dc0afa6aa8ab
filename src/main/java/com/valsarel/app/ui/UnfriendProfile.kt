/*
 * Removes the profile, by its id, from friends through the API.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.PublicProfile

internal suspend fun unfriendProfile(vm: AppViewModel, profile: PublicProfile) {
        vm.api.unfriend(profile.id)
    }
