/*
 * Loads a profile's photos by its id, giving an empty list when the call throws.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.PhotoItem
import com.valsarel.app.data.PublicProfile

internal suspend fun loadProfilePhotos(vm: AppViewModel, profile: PublicProfile): List<PhotoItem> =
    runCatching { vm.api.profilePhotos(profile.id) }.getOrDefault(emptyList())
