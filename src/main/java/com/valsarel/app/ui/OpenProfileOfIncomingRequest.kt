package com.valsarel.app.ui

import com.valsarel.app.data.FriendReq

/**
 * Opens the profile by the handle of req.fromProfile, the sender; req.id is not used.
 */
internal class OpenProfileOfIncomingRequest(private val open: (Route) -> Unit, private val req: FriendReq) : () -> Unit {
    override fun invoke() = open(Route.Profile(req.fromProfile.handle))
}
