/*
 * Renders the story tile for the group at a list index, wiring a click to open and the avatar slot
 * to StoriesRowAvatar.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.StoryGroup

class StoriesRowItem(
    private val items: List<StoryGroup>,
    private val vm: AppViewModel,
    private val open: (StoryGroup) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val group = items[index]
        StoryTile(
            name = if (group.mine) "Your story"
            else shown(group.profile.handle, group.profile.names, group.profile.verifiedCouple),
            img = img(vm, group.items.lastOrNull { it.url != null }?.url),
            onClick = { open(group) },
            avatar = { StoriesRowAvatar(group = group, vm = vm)() }
        )
    }
}
