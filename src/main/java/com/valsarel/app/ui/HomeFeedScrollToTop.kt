/*
 * Animates the home feed's shared list state back to its first item.
 */
package com.valsarel.app.ui

internal suspend fun homeFeedScrollToTop(cache: HomeFeedCache) {
    cache.list.animateScrollToItem(0)
}
