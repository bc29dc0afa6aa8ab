/*
 * Draws the friend-request section header from a FriendsResp. It shows a bold title, a red count
 * badge when incoming requests exist, and a "See all" link that opens the Friends route.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.valsarel.app.data.FriendsResp
import com.valsarel.app.ui.theme.Liber

/** Header row of the "Friend requests" section: title, count badge, and "See all". */
@Composable
internal fun LazyItemScope.PeopleTabItemHeader(resp: FriendsResp, open: (Route) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text("Friend requests", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        // The badge and its spacer are left out entirely when there are no incoming requests,
        // instead of showing 0; with 3 requests the badge reads "3".
        if (resp.incoming.isNotEmpty()) {
            Spacer(Modifier.width(8.dp))
            Text(
                resp.incoming.size.toString(),
                Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(Liber.danger)
                    .padding(horizontal = 8.dp, vertical = 1.dp),
                color = Color.White,
                fontWeight = FontWeight.Bold,
            )
        }
        // This weighted spacer takes all leftover width, which pushes the "See all" link to the
        // row's right edge.
        Spacer(Modifier.weight(1f))
        // The link appears only above five incoming requests: with 5 it is hidden, and with 6 it
        // is shown.
        if (resp.incoming.size > 5) {
            Text(
                "See all",
                Modifier.clickable { open(Route.Friends) },
                color = Liber.rose,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
