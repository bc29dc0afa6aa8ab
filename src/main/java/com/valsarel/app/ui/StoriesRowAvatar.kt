/*
 * Draws a story group's profile avatar at size 34, with its image loaded through img using the
 * view model.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.Composable
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.StoryGroup
import com.valsarel.app.ui.theme.Liber

class StoriesRowAvatar(private val group: StoryGroup, private val vm: AppViewModel) {
    @Composable
    operator fun invoke() {
        Avatar(group.profile.handle, kind = group.profile.kind, size = 34,
            img = img(vm, group.profile.avatarUrl),
            ring = if (group.allSeen) Liber.line else Liber.rose)
    }
}
