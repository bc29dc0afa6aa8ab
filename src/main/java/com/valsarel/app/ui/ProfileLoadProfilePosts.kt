package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.PostItem
import com.valsarel.app.data.PublicProfile

/** A profile's posts, or an empty list on failure. */
internal suspend fun loadProfilePosts(vm: AppViewModel, p: PublicProfile): List<PostItem> =
    runCatching { vm.api.profilePosts(p.id).items }.getOrDefault(emptyList())
