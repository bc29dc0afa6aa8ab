/*
 * Fetches the user's own profile and caches it, leaving the cache unchanged on failure.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel

internal suspend fun loadMyProfile(vm: AppViewModel) {
    runCatching { vm.api.myProfile().profile }.getOrNull()?.let { vm.cache.myProfile = it }
}
