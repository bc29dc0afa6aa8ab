/*
 * Renders one story group as a clickable column: a round avatar inside a border that shows whether
 * all of the group's stories were seen, then a one-line label. The instance holds the group list,
 * the open callback and the view model, and a lazy list calls invoke with an index into that list.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.StoryGroup
import com.valsarel.app.ui.theme.Liber

internal class ChatStoriesItem(
    private val items: List<StoryGroup>,
    private val open: (StoryGroup) -> Unit,
    private val vm: AppViewModel,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // items[index] throws if the index is out of range, so the lazy list's item count must
        // match items.size.
        val g = items[index]
        // The fixed 70dp width keeps every entry the same size, and a tap anywhere in the column
        // passes the whole group to open.
        Column(
            Modifier.width(70.dp).clickable { open(g) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Borde con degradado de marca si hay historias sin ver, borde fino de línea si ya se vieron todas
            Box(
                (if (!g.allSeen) {
                    Modifier.border(2.5.dp, Liber.brandGradient, CircleShape)
                } else {
                    Modifier.border(1.5.dp, Liber.line, CircleShape)
                })
                    .padding(3.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The avatar image comes from img, given the view model and the profile's
                // avatarUrl.
                Avatar(g.profile.handle, g.profile.kind, 58, img(vm, g.profile.avatarUrl))
            }
            // Seen groups get a muted, normal-weight label and unseen ones a semibold label, cut
            // to one line with an ellipsis.
            Text(
                shown(g.profile.handle, g.profile.names, g.profile.verifiedCouple),
                color = if (g.allSeen) Liber.muted else Liber.text,
                fontWeight = if (g.allSeen) FontWeight.Normal else FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
