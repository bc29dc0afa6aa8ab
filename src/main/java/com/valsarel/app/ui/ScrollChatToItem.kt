/*
 * Suspends until the animated scroll to the item at idx finishes.
 */
package com.valsarel.app.ui

internal suspend fun scrollChatToItem(listState: androidx.compose.foundation.lazy.LazyListState, idx: Int) {
    listState.animateScrollToItem(idx)
}
