package com.valsarel.app.ui

import com.valsarel.app.data.FriendEntry

internal class OpenProfileAction(
    private val open: (Route) -> Unit,
    private val friend: FriendEntry,
) : () -> Unit {
    /**
     * The profile route takes the handle, not the profile id.
     */
    override fun invoke() { open(Route.Profile(friend.profile.handle)) }
}
