/*
 * Renders one friend cell of a lazy grid. The index picks a MiniProfile from items, which is drawn
 * as a FriendTile whose click opens that friend's profile route.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.MiniProfile

class ProfileFriendsItemsDefault5(
    private val items: List<*>,
    private val vm: AppViewModel,
    private val onOpen: (Route) -> Unit
) {
    @Composable
    operator fun invoke(p1: LazyGridItemScope, p2: Int) {
        // Every element of items must be a MiniProfile, or this cast throws.
        val friend = items[p2] as MiniProfile
        FriendTile(
            vm,
            friend,
            Modifier.offset(),
            { onOpen(Route.Profile(friend.handle)) }
        )
    }
}
