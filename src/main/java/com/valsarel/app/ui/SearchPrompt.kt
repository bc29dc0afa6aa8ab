/*
 * Fills a lazy list item with a centred, padded column holding a hint and a Find people button.
 * The hint depends on whether resp has incoming requests. The button passes Route.Search to the
 * open callback.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valsarel.app.data.FriendsResp
import com.valsarel.app.ui.theme.Liber

/** Empty-state text with a button that opens the search screen. */
internal class SearchPrompt(
    private val resp: FriendsResp,
    private val open: (Route) -> Unit,
) {
    @Composable
    fun LazyItemScope.content() {
        // Padding comes after fillMaxWidth, so the 16dp inset sits inside the full width, and
        // spacedBy puts 10dp between hint and button.
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Two incoming requests give the confirm hint; zero gives "No friends yet."
            // resp.friends is not checked here.
            Text(if (resp.incoming.isNotEmpty()) "Confirm a request above to become friends."
                else "No friends yet.", color = Liber.muted)
            PrimaryButton("Find people") { open(Route.Search) }
        }
    }
}
