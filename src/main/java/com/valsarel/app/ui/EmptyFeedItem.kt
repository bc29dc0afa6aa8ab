/*
 * Renders the empty-feed placeholder as a lazy-list item. Its button opens the search route
 * through the open callback.
 */
package com.valsarel.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class EmptyFeedItem(private val open: (Route) -> Unit) {
    @Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Content() {
        // remember(open) keeps the same click lambda across recompositions until open changes.
        Empty(
            "No posts yet. Add friends to see their posts here – or share the first one.",
            Icons.Filled.Add, "Find people", remember(open) { { open(Route.Search) } }
        )
    }
}
