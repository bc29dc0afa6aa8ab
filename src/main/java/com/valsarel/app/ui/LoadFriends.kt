package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.MiniProfile
import com.valsarel.app.data.PublicProfile

// null when the profile hides its friends or the request fails
internal suspend fun loadFriends(profile: PublicProfile, model: AppViewModel): List<MiniProfile>? {
    // Hidden friends skip the network call entirely.
    if (!profile.canSeeFriends) return null
    // Any exception becomes null, so callers cannot tell a failure from hidden friends.
    return runCatching { model.api.profileFriends(profile.id) }.getOrNull()
}
