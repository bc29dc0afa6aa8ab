/*
 * Builds a lazy-list item that looks like a post input field but is one clickable row that opens
 * the post editor, followed by a section gap. The avatar image is resolved through the view model,
 * so the row needs both the profile and the model.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.PublicProfile
import com.valsarel.app.ui.theme.Liber

// Row that opens the post editor when tapped.
internal fun profilePostComposerItem(
    open: (Route) -> Unit,
    profile: PublicProfile,
    model: AppViewModel,
): @Composable LazyItemScope.() -> Unit = {
                Row(Modifier.fillMaxWidth().background(Liber.surface).clickable { open(Route.CreatePost) }.padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically) {
            // The avatar is drawn at size 40 from the handle and kind, and its image comes from
            // img using the model and the avatar URL.
            Avatar(profile.handle, profile.kind, 40, img = img(model, profile.avatarUrl))
            // This spacer keeps the placeholder text 10 dp from the avatar, and the text's
            // weight(1f) then fills the rest of the row.
            Spacer(Modifier.width(10.dp))
            // Fake field
            Text("What's on your mind?", modifier = Modifier.weight(1f).clip(RoundedCornerShape(20.dp)).border(1.dp, Liber.line, RoundedCornerShape(20.dp)).padding(horizontal = 14.dp, vertical = 10.dp), color = Liber.text)
        }
        SectionGap()
}
