/*
 * When invoked, navigates to the profile route of the request's recipient by its handle.
 */
package com.valsarel.app.ui

import com.valsarel.app.data.FriendReq

internal class OpenProfileOfSentRequest(private val open: (Route) -> Unit, private val req: FriendReq) : () -> Unit {
    override fun invoke() = open(Route.Profile(req.toProfile.handle))
}
