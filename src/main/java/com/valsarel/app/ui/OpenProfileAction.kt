package com.valsarel.app.ui

import com.valsarel.app.data.DiscoverItem
import com.valsarel.app.data.FriendEntry

/** Opens a profile: a discover item's or a friend's. */
internal class OpenProfileAction(private val open: (Route) -> Unit, private val handle: String) : () -> Unit {
  constructor(open: (Route) -> Unit, item: DiscoverItem) : this(open, item.handle)

  constructor(open: (Route) -> Unit, friend: FriendEntry) : this(open, friend.profile.handle)

  override fun invoke() {
          // Only the handle is passed, so the profile route carries no other item data; the
          // profile route takes the handle, not the profile id.
          open(Route.Profile(handle)) 
  }
}
