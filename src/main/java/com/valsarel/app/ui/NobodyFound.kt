package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Empty result line shown when a search found no profiles. */
@Composable
fun LazyItemScope.NobodyFound(query: MutableState<String>) {
    // Trimmed only for display; the query state itself is unchanged.
    Empty("Nobody found for \"${query.value.trim()}\".")
}
