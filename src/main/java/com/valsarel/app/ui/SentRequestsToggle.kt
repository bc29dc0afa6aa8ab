/*
 * Renders clickable text that flips the shared showSent flag, and the label shows the outgoing
 * request count while the list is hidden.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.valsarel.app.data.FriendsResp
import com.valsarel.app.ui.theme.Liber

/** Link that shows or hides the list of sent friend requests. */
@Composable
internal fun LazyItemScope.SentRequestsToggle(resp: FriendsResp, showSent: MutableState<Boolean>) {
    // hideSent holds the current showSent value, so true means the list is open and the label
    // offers to hide it.
    val hideSent = showSent.value
    // With 4 outgoing requests and the list hidden, the label reads "View sent requests (4)".
    val label = if (hideSent) "Hide sent requests" else "View sent requests (${resp.outgoing.size})"
    Text(
        label,
        Modifier.clickable { showSent.value = !showSent.value }.padding(vertical = 6.dp),
        color = Liber.rose,
        fontWeight = FontWeight.Bold,
    )
}
