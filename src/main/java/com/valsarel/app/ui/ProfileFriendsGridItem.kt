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

class ProfileFriendsGridItem(
    private val items: List<MiniProfile>,
    private val vm: AppViewModel,
    private val onOpen: (Route) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        val friend = items[index]
        FriendTile(
            vm,
            friend,
            Modifier.offset(),
            { onOpen(Route.Profile(friend.handle)) }
        )
    }
}
