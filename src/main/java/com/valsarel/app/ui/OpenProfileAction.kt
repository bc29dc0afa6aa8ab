package com.valsarel.app.ui

import com.valsarel.app.data.DiscoverItem

private class OpenProfileAction(private val open: (Route) -> Unit, private val item: DiscoverItem) : () -> Unit {
  override fun invoke() {
          // Only the handle is passed, so the profile route carries no other item data.
          open(Route.Profile(item.handle)) 
  }
}
